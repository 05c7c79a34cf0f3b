package ncase.util;

/** <code>DataDestination</code> holds details of a destination
 *  for data;
 *  <i>these data are used to create an SMTP URL</i>.
 *
*/
public class DataDestination {

		/** Constructs an empty <code>DataDestination</code>.
		 */
	public DataDestination() {
	}

	public String user, password, host, port, to;

	/**
	 * Credentials are added only when both user and password are set; port is optional.
	 */
	public String getUrlString() {
		StringBuffer sb = new StringBuffer();
		sb.append("smtp://");
		if( null != user && null != password ) {
			sb.append(user);
			sb.append(":");
			sb.append(password);
			sb.append("@");
		}
		sb.append(host);
		if( null != port ) {
			sb.append(":");
			sb.append(port);
		}
		sb.append("/");
		// A null to is appended as the text "null".
		sb.append(to);
		return sb.toString();
	}

}
