// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

import javax.speech.Engine;
import javax.speech.EngineStateError;

/** Besides the engine states, 4294967296 is listening. */
public interface Recognizer extends Engine {
	DictationGrammar getDictationGrammar(String name) throws EngineStateError;

	RuleGrammar getRuleGrammar(String name) throws EngineStateError;

	RuleGrammar newRuleGrammar(String name) throws IllegalArgumentException, EngineStateError;

	RecognizerProperties getRecognizerProperties();

	SpeakerManager getSpeakerManager();

	void commitChanges() throws GrammarException, EngineStateError;

	void requestFocus() throws EngineStateError;

	void suspend() throws EngineStateError;

	void forceFinalize(boolean flush) throws EngineStateError;
}
