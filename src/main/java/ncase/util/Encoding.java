package ncase.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64, as MIME mail parts carry it: encoded lines of 76 characters ended by CRLF; decoding
 * skips line breaks and any other character outside the alphabet.
 */
public class Encoding {

	public static byte[] encode(byte[] data) {
		return Base64.getMimeEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}

	/** Decodes the first len bytes of data. */
	public static byte[] decode(byte[] data, int len) {
		// Only the first len bytes are decoded; a len above data.length pads the copy with zero
		// bytes.
		return decode(Arrays.copyOf(data, len));
	}

	/**
	 * Returns the offset of the first encoded byte among the first len bytes of data: the line
	 * breaks and blanks in front of it are skipped.
	 */
	public static int getOffsetToEncoding(byte[] data, int len) {
		int i = 0;
		// Only CR, LF, space and tab are skipped; the result is len when all bytes are blanks.
		while (i < len && (data[i] == '\r' || data[i] == '\n' || data[i] == ' ' || data[i] == '\t'))
			i++;
		return i;
	}
}
