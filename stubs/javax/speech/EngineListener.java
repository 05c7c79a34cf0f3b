// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer in recognition/StandInRecognizer.
package javax.speech;

public interface EngineListener extends java.util.EventListener {
	void engineAllocated(EngineEvent e);

	void engineAllocatingResources(EngineEvent e);

	void engineDeallocated(EngineEvent e);

	void engineDeallocatingResources(EngineEvent e);

	void engineError(EngineErrorEvent e);

	void enginePaused(EngineEvent e);

	void engineResumed(EngineEvent e);
}
