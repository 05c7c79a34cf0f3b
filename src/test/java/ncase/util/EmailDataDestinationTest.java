package ncase.util;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/** A DICOM AE that stands for a mailbox: its settings, and the URL the forwarder queues it by. */
public class EmailDataDestinationTest {

	@Test
	public void aliasFromTheSettings() {
		NCaseUI.addProperty("alias[0].ae", "MAILPACS");
		NCaseUI.addProperty("alias[0].host", "127.0.0.1");
		NCaseUI.addProperty("alias[0].port", "2525");
		NCaseUI.addProperty("alias[0].to", "a@example.org, b@example.org");
		NCaseUI.addProperty("alias[0].imagetype", "3");
		Hashtable aliases = NCaseUI.getAllEmailAliases();

		EmailDataDestination d = (EmailDataDestination) aliases.get("MAILPACS");
		assertEquals("127.0.0.1", d.getHost());
		assertEquals(2525, d.getPort());
		assertArrayEquals(new String[] { "a@example.org", "b@example.org" }, d.getToAddresses());
		assertEquals(3, d.getTransferType());
		assertTrue(d.isChunking());
		// DicomForwarder takes the host part of the queued URL back to the alias
		String url = d.getUrlString();
		assertTrue(url.startsWith("smtp:"));
		int start = url.indexOf("//");
		assertSame(d, aliases.get(url.substring(start + 2, url.indexOf("/", start + 2))));
	}
}
