package ncase.util;

/**
 * A key value pair: a DICOM key such as "[0x0010][0x0010]" and its value, a String, a byte[] or
 * a Sequence.
 */
public class Kvp {

	public String key;
	/**
	 * Public, so callers may replace the value directly; there is no setter.
	 */
	public Object value;

	public Kvp(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}
}
