/*
 * Listener callback that receives MailStatusEvent notifications through pop3Status.
 */
package ncase.pop;

import java.util.EventListener;

public interface POP3StatusListener extends EventListener
{
	public void pop3Status(MailStatusEvent evt);
}
