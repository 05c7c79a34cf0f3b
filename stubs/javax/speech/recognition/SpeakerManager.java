// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

public interface SpeakerManager {
	SpeakerProfile[] listKnownSpeakers();

	void setCurrentSpeaker(SpeakerProfile speaker) throws IllegalArgumentException;
}
