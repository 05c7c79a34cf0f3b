// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

public class ResultAdapter implements ResultListener {
	public void resultCreated(ResultEvent e) {
	}

	public void resultUpdated(ResultEvent e) {
	}

	public void resultAccepted(ResultEvent e) {
	}

	public void resultRejected(ResultEvent e) {
	}
}
