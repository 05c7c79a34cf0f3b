// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer in recognition/StandInRecognizer.
package javax.speech;

import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.StandInRecognizer;

/** Lists the one stand-in recognizer, whatever is required of it. */
public class Central {
	public static EngineList availableRecognizers(EngineModeDesc require) throws SecurityException {
		EngineList list = new EngineList();
		list.addElement(new RecognizerModeDesc(StandInRecognizer.NAME));
		return list;
	}

	public static Recognizer createRecognizer(EngineModeDesc require) throws IllegalArgumentException,
			EngineException, SecurityException {
		// Never null here; JSAPI gives null when nothing matches.
		return new StandInRecognizer(require);
	}
}
