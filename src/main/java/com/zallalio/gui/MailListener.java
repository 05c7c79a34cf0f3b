package com.zallalio.gui;

/**
 * Receives the settings entered in MailPanel.
 */
public interface MailListener
{

   /**
    * listener posts new mail properties
    * 
    * @param smtpAuth
    *           whether to use smtp authentication
    * @param mailServer
    *           specifies what mail server to use
    * @param mailFrom
    *           specifies from address
    * @param mailTo
    *           specifies to address
    * @param account
    *           specifies account name to use when using smtp authentication
    * @param passwd
    *           specifies account password to use when using smtp authentication
    */
   void postMail(String smtpAuth,
         String mailServer,
         String mailFrom,
         String mailTo,
         String account,
         String passwd);
}
