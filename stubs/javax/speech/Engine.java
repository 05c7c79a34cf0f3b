// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer in recognition/StandInRecognizer.
package javax.speech;

/** States are bit masks: 4 allocated, 8 deallocating. */
public interface Engine {
	void allocate() throws EngineException, EngineStateError;

	void deallocate() throws EngineException, EngineStateError;

	void waitEngineState(long state) throws InterruptedException, IllegalArgumentException;

	boolean testEngineState(long state) throws IllegalArgumentException;

	void resume() throws EngineStateError;

	AudioManager getAudioManager();

	void addEngineListener(EngineListener listener);

	void removeEngineListener(EngineListener listener);
}
