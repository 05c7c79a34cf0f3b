/*
 * Signals a bad letter ID or reference number. The constants are message prefixes that end just
 * before the value.
 */
package ncase.util.letterManager;

public class LetterReferenceException extends LetterException{
	
	public static final String BAD_LETTER_ID = "Invalid Letter ID : ID = ";
	public static final String BAD_LETTER_REF_NUMBER = "Invalid Reference Number : Reference Number = ";
	
	public LetterReferenceException(String message){
		super(message);
	}
}
