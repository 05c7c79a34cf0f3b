// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

import javax.speech.EngineEvent;

public class RecognizerEvent extends EngineEvent {
	public RecognizerEvent(Recognizer source) {
		super(source);
	}
}
