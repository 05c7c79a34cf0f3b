/*
 * Signals dispatch details that cannot be used: an unknown method, or a bad address, address name,
 * e-mail address, SMS number or fax number. Each constant is a message prefix ending where the
 * offending value is meant to be appended.
 */
package ncase.util.letterManager;

public class LetterDispatchException extends LetterException{
	
	public static final String UNKNOWN_METHOD = "Unknown Dispatch Method : ";
	public static final String BAD_ADDRESS = "Invalid Dispatch Information for Dispatch Type : Address = ";
	public static final String BAD_ADDRESS_NAME = "Invalid Dispatch Information for Dispatch Type : Address Name = ";
	public static final String BAD_EMAIL_ADDRESS = "Invalid Dispatch Information for Dispatch Type : E-mail Address = ";
	public static final String BAD_SMS_NUMBER = "Invalid Dispatch Information for Dispatch Type : SMS Number = ";
	public static final String BAD_FAX_NUMBER = "Invalid Dispatch Information for Dispatch Type : Fax Number = ";
	
	public LetterDispatchException(String message){
		super(message);
	}
}
