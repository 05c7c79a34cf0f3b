package ncase.util;

import java.io.ByteArrayOutputStream;

/**
 * The quoted-printable content transfer encoding of MIME mail parts (RFC 2045).
 */
public class QuotedPrintable {

	/**
	 * Decodes len bytes of data from off: "=XY" gives the byte of hex value XY, and "=" at the
	 * end of a line is a soft line break that joins the lines.
	 */
	public static byte[] decode(byte[] data, int off, int len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int end = off + len;
		for (int i = off; i < end; i++) {
			byte b = data[i];
			if (b != '=') {
				out.write(b);
				continue;
			}
			// a soft line break: "=", blanks, then CRLF or LF
			int j = i + 1;
			while (j < end && (data[j] == ' ' || data[j] == '\t'))
				j++;
			if (j < end && data[j] == '\r')
				j++;
			// A lone "=" at the very end of the data also counts as a soft break and is dropped.
			if (j >= end || data[j] == '\n') {
				i = j;
				continue;
			}
			// Two more bytes are needed; an "=" not followed by two hex digits is written as it
			// stands.
			int hi = (i + 2 < end) ? Character.digit(data[i + 1], 16) : -1;
			int lo = (i + 2 < end) ? Character.digit(data[i + 2], 16) : -1;
			if (hi < 0 || lo < 0) {
				out.write(b);
				continue;
			}
			// e.g. "=3D" gives 3 * 16 + 13 = 61, the byte '='.
			out.write(hi * 16 + lo);
			i += 2;
		}
		return out.toByteArray();
	}
}
