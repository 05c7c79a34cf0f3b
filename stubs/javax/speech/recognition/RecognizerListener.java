// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

import javax.speech.EngineListener;

public interface RecognizerListener extends EngineListener {
	void changesCommitted(RecognizerEvent e);

	void focusGained(RecognizerEvent e);

	void focusLost(RecognizerEvent e);

	void recognizerListening(RecognizerEvent e);

	void recognizerProcessing(RecognizerEvent e);

	void recognizerSuspended(RecognizerEvent e);
}
