// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer StandInRecognizer.
package javax.speech.recognition;

public interface RuleGrammar extends Grammar {
	Rule ruleForJSGF(String text) throws GrammarException;

	void setRule(String ruleName, Rule rule, boolean isPublic) throws NullPointerException,
			IllegalArgumentException;
}
