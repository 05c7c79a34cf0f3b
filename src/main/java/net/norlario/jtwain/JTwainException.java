package net.norlario.jtwain;

/**
 * This is the class representing all failures that can occur during the execution of this code.
 */
public class JTwainException extends Exception {

      /**
       * Create a new exception with the specified error message.
       * @param p_msg The message for this exception.
       */
      public JTwainException(String p_msg) {
            // The message is the only detail carried; no cause is chained, so callers must put the
            // context into the text.
            super(p_msg);
      }
}
