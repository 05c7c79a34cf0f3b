/*
 * Checked exception whose message gives the reason an NHS number was rejected.
 */
package ncase.util;

public class NHSNumberException extends Exception
{
   public NHSNumberException(String msg) {
      super(msg);
   }
}
