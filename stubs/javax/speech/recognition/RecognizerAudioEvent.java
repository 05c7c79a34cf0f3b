// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

public class RecognizerAudioEvent extends java.util.EventObject {
	private final float audioLevel;

	public RecognizerAudioEvent(Recognizer source, float audioLevel) {
		super(source);
		this.audioLevel = audioLevel;
	}

	public float getAudioLevel() {
		return audioLevel;
	}
}
