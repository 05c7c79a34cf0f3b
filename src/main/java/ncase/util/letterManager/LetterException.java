/*
 * Checked base exception, carrying only a message, for letter errors.
 */
package ncase.util.letterManager;

public class LetterException extends Exception{
	
	public LetterException(String message){
		super(message);
	}
}
