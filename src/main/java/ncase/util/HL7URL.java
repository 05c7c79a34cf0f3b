package ncase.util;

/**
 * <p>
 * Describes an HL7 node as an URL. It is composed of 3 parts: <dl>
 * <dd>the <tt>protocol designator</tt>, <tt>hl7</tt> or <tt>shl7</tt>. We
 * use the <tt>s</tt> to infer over SSL/not over SSL.</dd>
 * <dd>the host, and optionally a tcp/ip port</dd>
 * <dd>the <tt>local scope</tt>, declared as: <br>
 * <tt>&lt;CalledFacility&gt;/&lt;CalledApp&gt;/&lt;CallingFacility&gt;/
 * &lt;CallingApp&gt;</tt></dd>
 * </dl>
 */
public class HL7URL {

	private String protocol = "hl7";
	/**
	 * Any part missing from the URL keeps these defaults, including port 80.
	 */
	private String host = NCaseUI.getServer();
	private int port = 80;
	private String calledFac = "PJ_SVR_FAC";
	private String calledApp = "PJ_SVR_APP";
	private String callingFac = "PJ_CLIENT_FAC";
	private String callingApp = "PJ_CLIENT_APP";
	private boolean overSSL = false;

	/**
	 * Creates an {@link HL7URL} by parsing an URL.
	 * <em>NPE</em> is thrown for a null URL, an
	 * <em>IllegalArgumentException</em> if it does not start with
	 * <tt>hl7://</tt> or <tt>shl7://</tt>.
	 */
	public HL7URL(String url) throws NullPointerException, IllegalArgumentException {
		if (url == null) {
			throw new NullPointerException("HL7URL: init null");
		}
		if (!url.startsWith("hl7://") && !url.startsWith("shl7://")) {
			throw new IllegalArgumentException("HL7URL: init URL:" + url);
		}

		// Protocol.
		int i = url.indexOf(":") + 3;
		// Only shl7 starts with "s", which is how SSL is detected.
		overSSL = url.startsWith("s");
		protocol = url.substring(0, i - 3);
		int i2 = url.indexOf("/", i);
		if (i2 < 0) {
			host = url.substring(i);
		} else {
			host = url.substring(i, i2);
		}

		// Host & port.
		i = host.indexOf(":");
		if (i >= 0) {
			try {
				// A port that fails to parse is ignored and the default 80 stays.
				port = Integer.parseInt(host.substring(i + 1));
			} catch (Exception ex) {
			}
			host = host.substring(0, i);
		}

		// "$SERVER" or an empty host is swapped for the configured server.
		if ("$SERVER".equalsIgnoreCase(host) || host.trim().length() < 1) {
			host = NCaseUI.getServer();
		}
		if (i2 < 0) {
			return;
		}

		EmptyStringTokenizer st = new EmptyStringTokenizer(url.substring(i2 + 1), "/");
		try {
			calledFac = st.nextToken();
			calledApp = st.nextToken();
			callingFac = st.nextToken();
			// Missing segments stop the parse at that point and keep the defaults for the rest.
			callingApp = st.nextToken();
		} catch (Exception ex) {
		}
	}

	public boolean isOverSSL() {
		return overSSL;
	}

	public String getCalledApp() {
		if (calledApp != null) {
			// A caret in a segment stands for a slash, since a slash would split the path.
			return calledApp.replace('^', '/');
		}
		return calledApp;
	}

	public String getCallingApp() {
		if (callingApp != null) {
			return callingApp.replace('^', '/');
		}
		return callingApp;
	}

	public String getCalledFac() {
		if (calledFac != null) {
			return calledFac.replace('^', '/');
		}
		return calledFac;
	}

	public String getCallingFac() {
		if (callingFac != null) {
			return callingFac.replace('^', '/');
		}
		return callingFac;
	}

	public String getServer() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String toString() {
		String result = protocol + "://" + host;
		result = result + ":" + port;
		// The raw names are written back with their carets, so the result can be parsed again to
		// the same values.
		result = result + "/" + calledFac + "/" + calledApp + "/" + callingFac + "/" + callingApp;
		return result;
	}
}
