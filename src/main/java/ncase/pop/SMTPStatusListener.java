/*
 * Listener callback that receives MailStatusEvent notifications through smtpStatus.
 */
package ncase.pop;

import java.util.EventListener;

public interface SMTPStatusListener extends EventListener
{
	public void smtpStatus(MailStatusEvent evt);
}
