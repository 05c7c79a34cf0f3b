// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

import javax.speech.AudioListener;

public interface RecognizerAudioListener extends AudioListener {
	void speechStarted(RecognizerAudioEvent e);

	void speechStopped(RecognizerAudioEvent e);

	void audioLevel(RecognizerAudioEvent e);
}
