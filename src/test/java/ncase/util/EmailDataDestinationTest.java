package ncase.util;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A DICOM AE that stands for a mailbox: its settings, and the URL the forwarder queues it by. */
public class EmailDataDestinationTest {

	private static final String[] KEYS = { "ae", "host", "port", "to", "imagetype" };

	@After
	public void removeSettings() {
		for (int i = 0; i < KEYS.length; i++)
			NCaseUI.removeProperty("alias[0]." + KEYS[i]);
	}

	@Test
	public void aliasFromTheSettings() {
		NCaseUI.addProperty("alias[0].ae", "MAILPACS");
		NCaseUI.addProperty("alias[0].host", "127.0.0.1");
		NCaseUI.addProperty("alias[0].port", "2525");
		NCaseUI.addProperty("alias[0].to", "a@example.org, b@example.org");
		NCaseUI.addProperty("alias[0].imagetype", "3");
		// as NCaseUI.getAllEmailAliases reads each alias
		EmailDataDestination d = new EmailDataDestination();
		d.init("alias", 0);

		assertEquals("MAILPACS", d.getAeAlias());
		assertEquals("127.0.0.1", d.getHost());
		assertEquals(2525, d.getPort());
		assertArrayEquals(new String[] { "a@example.org", "b@example.org" }, d.getToAddresses());
		assertEquals(3, d.getTransferType());
		assertTrue(d.isChunking());
		// DicomForwarder looks the alias up again by the host part of the queued URL
		String url = d.getUrlString();
		assertTrue(url.startsWith("smtp:"));
		int start = url.indexOf("//");
		assertEquals("MAILPACS", url.substring(start + 2, url.indexOf("/", start + 2)));
	}
}
