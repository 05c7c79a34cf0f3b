/*
 * Operations a login window offers: locale refresh, reset, authoriser, fixed account, credentials.
 */
package ncase.swing;

import ncase.util.EmbeddedAuthoriser;

public interface LoginWindow 
{

	public void updateUILocale();
	public void resetLogin();
	public void setAuthorizer(EmbeddedAuthoriser auth);
	public void setFixedAccount();
	public void setLogin(String user, String password);
}
