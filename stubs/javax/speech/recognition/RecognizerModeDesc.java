// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

import javax.speech.EngineModeDesc;

public class RecognizerModeDesc extends EngineModeDesc {
	public RecognizerModeDesc(String engineName) {
		super(engineName);
	}
}
