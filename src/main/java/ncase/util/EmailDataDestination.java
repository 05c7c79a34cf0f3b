package ncase.util;

import java.util.StringTokenizer;

/**
 * A DICOM AE title that stands for a mailbox: what is sent to the AE is mailed (ImageMailer).
 * Its settings are the vector props tag[index].key, with the keys of the Mail.to settings:
 * ae, host, port, user, pw, account (the From address), to (addresses separated by commas),
 * timeout (ms), imagetype (2 JPEG, 3 JPEG 2000), quality, ratio, chunk, chunksize (KB),
 * autoAge, maxAge, ageUnits (0 days, else hours).
 */
public class EmailDataDestination extends DataDestination {

	private String prefix;

	public EmailDataDestination() {
	}

	public void init(String tag, int index) {
		// e.g. tag "Mail.to" and index 2 give keys such as "Mail.to[2].host".
		prefix = tag + "[" + index + "].";
		// Host, port, user, password and recipients are read only here; the other settings are
		// read again on each call, so their changes apply without init.
		host = NCaseUI.getString(prefix + "host", null);
		port = NCaseUI.getString(prefix + "port", "25");
		user = NCaseUI.getString(prefix + "user", null);
		password = NCaseUI.getString(prefix + "pw", null);
		to = NCaseUI.getString(prefix + "to", "");
	}

	/** The URL the forwarder queues a job under: the alias stands in the host's place. */
	public String getUrlString() {
		return "smtp://" + getAeAlias() + "/" + to;
	}

	public String getAeAlias() {
		return NCaseUI.getString(prefix + "ae", null);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		// Throws NumberFormatException when the port setting is not a number.
		return Integer.parseInt(port.trim());
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getFromAddress() {
		return NCaseUI.getString(prefix + "account", null);
	}

	public String[] getToAddresses() {
		// Commas and blanks both separate addresses and empty entries are dropped, so "a@x, ,b@y"
		// gives two addresses.
		StringTokenizer st = new StringTokenizer(to, ", ");
		String[] addrs = new String[st.countTokens()];
		for (int i = 0; i < addrs.length; i++)
			addrs[i] = st.nextToken();
		return addrs;
	}

	public int getTimeOut() {
		return NCaseUI.getInteger(prefix + "timeout", 60000);
	}

	public double getRatio() {
		return NCaseUI.getDouble(prefix + "ratio", -1.0);
	}

	public double getQuality() {
		return NCaseUI.getDouble(prefix + "quality", 1.0);
	}

	public int getTransferType() {
		return NCaseUI.getInteger(prefix + "imagetype", 0);
	}

	public boolean isChunking() {
		return NCaseUI.getBoolean(prefix + "chunk", true);
	}

	public int getChunkSize() {
		return NCaseUI.getInteger(prefix + "chunksize", 2048);
	}

	public boolean isAutoAging() {
		return NCaseUI.getBoolean(prefix + "autoAge", true);
	}

	public int getAgeUnits() {
		return NCaseUI.getInteger(prefix + "ageUnits", 0);
	}

	public String getMaxAge() {
		return NCaseUI.getString(prefix + "maxAge", "7");
	}
}
