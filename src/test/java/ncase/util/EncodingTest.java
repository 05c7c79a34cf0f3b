/*
 * Checks Base64 and quoted-printable decoding of mail part bytes, including offsets into a part.
 */
package ncase.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** The transfer encodings of mail parts: Base64 (Encoding) and quoted-printable. */
public class EncodingTest {

	@Test
	public void base64InMailLines() {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// 200 bytes give 268 Base64 characters, with the first break after 76.
		String text = new String(Encoding.encode(data));
		// MIME lines of 76 characters
		assertEquals(76, text.indexOf("\r\n"));
		assertArrayEquals(data, Encoding.decode(text.getBytes()));

		byte[] part = ("\r\n\r\n" + text).getBytes();
		assertEquals(4, Encoding.getOffsetToEncoding(part, part.length));
		// The first 8 characters decode to 6 bytes.
		assertArrayEquals(java.util.Arrays.copyOf(data, 6), Encoding.decode(text.getBytes(), 8));
	}

	@Test
	public void quotedPrintable() {
		// Offset 2 skips the leading xx. Soft breaks with CRLF or a bare LF are removed.
		byte[] qp = "xxCaf=C3=A9 au lait=\r\n, s'il vous pla=\nit".getBytes();
		assertEquals("Café au lait, s'il vous plait",
				new String(QuotedPrintable.decode(qp, 2, qp.length - 2), java.nio.charset.StandardCharsets.UTF_8));
	}
}
