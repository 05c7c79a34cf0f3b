// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

public interface ResultListener extends java.util.EventListener {
	void resultCreated(ResultEvent e);

	void resultUpdated(ResultEvent e);

	void resultAccepted(ResultEvent e);

	void resultRejected(ResultEvent e);
}
