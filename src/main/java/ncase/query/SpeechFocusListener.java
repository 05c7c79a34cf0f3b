package ncase.query;

/**
 * SpeechFocusListener
 * Service: UI components will implement this interface
 */

public interface SpeechFocusListener
{

/**
 * gain focus
 */
public void speechFocusGained();


/**
 * lose focus
 */
public void speechFocusLost();


}; // SpeechFocusListener
