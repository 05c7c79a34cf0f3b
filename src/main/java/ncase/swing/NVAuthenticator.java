/*
 * Answers java.net authentication requests by asking the user for a login in a PasswordDialogue
 * parented to the frame passed to setFrame. It can also install an authenticator as the JVM-wide
 * default.
 */
package ncase.swing;

import java.awt.Frame;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

import ncase.util.Authoriser;
import ncase.util.NCaseUI;

public class NVAuthenticator
	extends Authenticator
	implements Authoriser
{
	private Frame frame = null;
	
	protected synchronized PasswordAuthentication getPasswordAuthentication() 
	{
		String prompt = getRequestingPrompt();
		getRequestingProtocol();
		getRequestingScheme();
		InetAddress addr = getRequestingSite();
		
		PasswordDialogue dialog = new PasswordDialogue(frame, NCaseUI.getTranslation("Password Authentication"));
		dialog.setHeader(NCaseUI.getTranslation("Site")+": "+addr.getHostName()+" ");
		dialog.setPrompt(NCaseUI.getTranslation("Login for access to")+" "+prompt);
		dialog.setVisible(true);
		// A null user name yields null, so the request gets no credentials.
		if (dialog.getUserName() == null)
			return null;
		return new PasswordAuthentication(dialog.getUserName(), dialog.getPassword());
	}
	
	public void setFrame(Frame parentFrame)
	{
		frame = parentFrame;
	}
	
	public void setAuthoriser(Object obj)
	{
		// The argument must be an Authenticator, or the cast throws ClassCastException.
		setDefault((Authenticator)obj);
	}
}
