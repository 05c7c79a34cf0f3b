/*
 * Declares yes-or-no checks of a username under admin credentials for DICOM, NT and LDAP, plus a
 * screen-lock toggle.
 */
package ncase.util;

/**
 *	Authenticates other users
 *
 */

public interface PAM	{

	public boolean isValidDicomUser(String adminUsername,
									 String adminPwsd,
									 String username);

	public boolean isValidNTUser(	String adminUsername,
									String adminPwsd,
									String username);

	/**
	 * The first parameter here is a group, not a username.
	 */
	public boolean isValidLDAPUser(	String adminGroup,
									String adminPwsd,
									String username);
	 public void showScreenLock( boolean show );

}
