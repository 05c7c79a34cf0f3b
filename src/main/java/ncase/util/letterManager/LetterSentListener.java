/*
 * Callback told when a letter has been sent, along with its status.
 */
package ncase.util.letterManager;

public interface LetterSentListener{
	
	public void letterSent(Object letter, Object status);
}
