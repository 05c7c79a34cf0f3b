package ncase.query;

/**
 * SpeechMonitorListener
 * Service: some client who wants to know about interesting speech stuff
 */
public interface SpeechMonitorListener
{

/**
 * Called by the monitor; throwing from either method removes this listener.
 */
public void audioVolume(float vol);
public void outputDictation(String[] dictation, String[][] alt);

}; // SpeechMonitorListener
