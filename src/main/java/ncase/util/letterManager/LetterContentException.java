/*
 * Signals unusable letter content, such as an image, e-mail subject or body, SMS text or fax
 * image. Each constant is a message prefix ending in "= " so the bad value can follow.
 */
package ncase.util.letterManager;

public class LetterContentException extends LetterException{
	
	public static final String BAD_LETTER_IMAGE = "Invalid Letter Image : Image = ";
	public static final String BAD_EMAIL_SUBJECT = "Invalid E-mail Subject : Subject = ";
	public static final String BAD_EMAIL_BODY = "Invalid E-mail Body : Body = ";
	public static final String BAD_SMS_TEXT = "Invalid SMS Text : Text = ";
	public static final String BAD_FAX_IMAGE = "Invalid Fax Image : Image = ";
	
	public LetterContentException(String message){
		super(message);
	}
}
