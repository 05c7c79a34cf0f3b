package ncase.util;

/**
 * Checks a login against an authority the host program brings (set with setAuthorizer).
 */
public interface EmbeddedAuthoriser {

	/**
	 * True when the authority accepts this user name and password.
	 */
	public boolean checkUser(String user, String password);
}
