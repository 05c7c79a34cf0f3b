package ncase.util;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import jcifs.smb.NtlmPasswordAuthentication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NT domain login (NTAuth over jcifs) against a small SMB1 server on this machine: it answers
 * the negotiate, checks the LMv2 response of the session setup against its one account, grants
 * the tree connect, and finds no file.
 */
public class NTAuthenticatorTest {

	/**
	 * An arbitrary fixed challenge, sent in the negotiate reply and used again to check the LMv2
	 * response.
	 */
	private static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static ServerSocket server;

	@BeforeClass
	public static void startServer() throws Exception {
		// names by DNS only: no NetBIOS broadcasts on the test machine
		System.setProperty("jcifs.resolveOrder", "DNS");
		// Loopback only, port chosen by the system; host() adds it to the address.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread("SMB test server") {
			public void run() {
				// One connection at a time; once the socket is closed accept throws and the loop
				// ends.
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
					}
				}
			}
		};
		// A daemon thread never keeps the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	private static void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		try {
			while (true) {
				// Session service framing: the length is in the low 24 bits of the first 4 bytes.
				byte[] req = new byte[in.readInt() & 0xffffff];
				in.readFully(req);
				ByteBuffer r = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
				// Byte 4, after the 4 byte SMB signature, is the command.
				int command = req[4] & 0xff;
				if (command == 0x72) { // negotiate: NT LM 0.12, user level, challenge/response
					header(r, req, 0);
					r.put((byte) 17).putShort((short) 0).put((byte) 3).putShort((short) 10).putShort((short) 1);
					r.putInt(16644).putInt(65536).putInt(0).putInt(0x54).putLong(0).putShort((short) 0).put((byte) 8);
					byte[] domain = "DOM\0".getBytes("UTF-16LE");
					r.putShort((short) (8 + domain.length)).put(CHALLENGE).put(domain);
				} else if (command == 0x73) { // session setup, chained with the tree connect
					// A fixed offset fits only the session setup this client sends; the last 8
					// bytes of an LMv2 response are the client challenge.
					byte[] lm = Arrays.copyOfRange(req, 61, 61 + 24);
					byte[] expected = NtlmPasswordAuthentication.getLMv2Response("DOM", "jdoe", "secret",
							CHALLENGE, Arrays.copyOfRange(lm, 16, 24));
					if (!Arrays.equals(expected, lm)) {
						header(r, req, 0xc000006d); // logon failure
						r.put((byte) 0).putShort((short) 0);
					} else {
						header(r, req, 0);
						// The AndX chain names 0x75, the tree connect, as the next command.
						r.put((byte) 3).put((byte) 0x75).put((byte) 0).putShort((short) 48).putShort((short) 0);
						r.putShort((short) 7).put(new byte[7]);
						r.put((byte) 3).put((byte) 0xff).put((byte) 0).putShort((short) 0).putShort((short) 1);
						r.putShort((short) 6).put("A:\0".getBytes()).put(new byte[3]);
					}
				} else { // anything else: no such file
					header(r, req, 0xc0000034);
					r.put((byte) 0).putShort((short) 0);
				}
				// The reply is framed like the request: a 4 byte length, then the SMB message.
				int n = r.position();
				out.write(ByteBuffer.allocate(4 + n).putInt(n).put(r.array(), 0, n).array());
				out.flush();
			}
		} catch (IOException closed) {
		} finally {
			s.close();
		}
	}

	/** The SMB header of a reply: the request's command, tid, pid and mid, with uid 100. */
	private static void header(ByteBuffer r, byte[] req, int status) {
		r.put(req, 0, 5).putInt(status).put((byte) 0x98).putShort((short) 0xc001).put(new byte[12]);
		r.putShort((short) 1).put(req, 26, 2).putShort((short) 100).put(req, 30, 2);
	}

	private static String host() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	@Test
	public void accountOfTheDomainLogsIn() {
		// The file is never found, yet the login counts as valid once session setup and tree
		// connect succeed.
		assertTrue(NTAuthenticator.isValidUser("DOM", "jdoe", "secret", host(), "share", "check.txt"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertFalse(NTAuthenticator.isValidUser("DOM", "jdoe", "wrong", host(), "share", "check.txt"));
		// The reason is kept in a static error string.
		assertTrue(NTAuthenticator.getErrString().length() > 0);
	}
}
