/*
 * Callback for passing a subject, recipients and info from a sender.
 */
package ncase.query;

import java.util.Vector;

public interface Secretary {
  public void takeALetterPlease(Object sender,String subject,Vector recipients,String info);
}
