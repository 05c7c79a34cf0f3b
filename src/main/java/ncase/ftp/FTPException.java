/*
 * Checked exception for FTP failures that can carry a numeric server reply code, which is -1 when
 * none was given or it was not a number.
 */
package ncase.ftp;

public class FTPException extends Exception {
    
    private static String cvsId
      = "$Id: FTPException.java,v 1.3 2001/10/09 20:54:08 devuser Exp $";

    private int replyCode = -1;

    public FTPException(String msg) {
      super(msg);
    }
    
    public FTPException(String msg, String code) {
      super(msg);
      // A code such as "550" becomes 550; a code such as "55x" or an empty string fails parsing
      // and leaves -1.
      try {
        replyCode = Integer.parseInt(code);
      }
      catch (NumberFormatException e) {
        replyCode = -1;
      }
    }

    public int getReplyCode() {
      return replyCode;  
    }
}
