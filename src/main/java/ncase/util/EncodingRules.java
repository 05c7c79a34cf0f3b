package ncase.util;

/**
 * The rules a DataFile's output follows (DataFile.setEncodingRules).
 */
public interface EncodingRules {

	/** Encapsulated lossy JPEG fragments are written with undefined length. */
	public static final int JPEG_LENGTH_IS_UNKNOWN = 1;

	/**
	 * True when the given rule, such as JPEG_LENGTH_IS_UNKNOWN, is in force.
	 */
	public boolean applied(int rule);
}
