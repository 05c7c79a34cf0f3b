package ncase.dicom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import ncase.util.NCaseUI;

/**
 * Dicom I/O stream - A wrapper for the buffered input and output streams of a
 * socket
 */
public class DicomStream {
	/**
	 * Input is buffered in 128 KiB blocks; read() below still loops until the caller's whole array
	 * is filled.
	 */
	private BufferedInputStream in;

	private OutputStream out;

	private Socket sock;

	private boolean closed = false;

	public DicomStream(Socket s) throws DicomException {
		sock = s;
		try {
			// create buffered I/O
			in = new BufferedInputStream(sock.getInputStream(), 1024 * 128);
			// Output buffer of 1 MiB, but write() flushes after every call, so data never lingers
			// in it between calls.
			out = new BufferedOutputStream(sock.getOutputStream(), 1024 * 1024);
		} catch (IOException e) {
			throw new DicomException("DicomStream.init:" + e.getMessage());
		}
	}

	public void setTimeout(int millisecs) {
		try {
			sock.setSoTimeout(millisecs);
		} catch (Exception e) {
			NCaseUI.trace("DicomStream", "setTimeout:" + e, 3);
		}
	}

	/**
	 * send the bytes over the stream
	 *
	 * @param data
	 *            byte[] of data to send
	 */
	public void write(byte data[]) throws DicomException {
		// An empty array is ignored without touching the socket, so it never flushes or throws.
		if (data.length == 0)
			return;

		try {
			out.write(data);
			out.flush();
		} catch (Exception e) {
			throw new DicomException("DicomStream.write:" + e.getMessage());
		}
	}

	/**
	 * Fill the given array with bytes read off of the stream. The timeout uses
	 * the configured value of the Socket timeout
	 *
	 * @param data
	 *            The array to fill; its length is the number of requested
	 *            bytes
	 */
	public void read(byte data[]) throws DicomException {
		int totalbytes = 0;
		int readcount;
		int csize;

		// Loops until data.length bytes have arrived; a zero-length array returns at once without
		// reading.
		while (totalbytes < data.length) {
			try {
				csize = in.available();
			} catch (IOException e) {
				throw new DicomException("DicomStream.read: check size:" + e);
			}

			// restrict reads to availability
			int bSize = data.length - totalbytes; // unread bytes
			// When some bytes are already buffered, the request is capped to that count; when none
			// are, the full remainder is requested and the call blocks up to the socket timeout.
			if (csize > 0 && csize < bSize) // has available, csize is smaller
				bSize = csize; // read what's available

			try {
				readcount = in.read(data, totalbytes, bSize);
			} catch (IOException e) {
				throw new DicomException("DicomStream.read: " + e);
			}

			// check for EOF read
			if (readcount < 0) {
				// A negative count means the peer closed before the array was full, so a short
				// read is an error rather than a partial result.
				throw new DicomException("DicomStream.read: eof");
			}

			totalbytes += readcount;
		}
	}

	public void close() {
		// The flag is set first, so isClosed() reports true even if flushing or closing fails.
		closed = true;
		try {
			out.flush();
		} catch (Exception e) {
		}
		;
		// Closing in first means out is left open if in.close() throws, since both share one
		// catch.
		try {
			in.close();
			out.close();
		} catch (Exception e) {
		}
		;

	}

	public boolean isClosed() {
		return closed;
	}

	public String toString() {
		if (sock != null) {
			return "DicomStream[" + sock.getInetAddress() + "]";
		} else {
			return super.toString();
		}
	}

	public int available() {
		try {
			return in.available();
		} catch (Exception e) {
		}
		// Returns -1 when the buffered stream cannot report its size, which is distinct from 0
		// (nothing buffered).
		return -1;
	}
}
