package ncase.util;

/** <code>DataFileException</code> signals a problem with a <code>DataFile</code>.
 *
*/
public class DataFileException extends Exception {

		/** Constructs the exception with a message.
		 */
	public DataFileException(String msg) {
		// The message is kept for getMessage.
		super(msg);
	}
}
