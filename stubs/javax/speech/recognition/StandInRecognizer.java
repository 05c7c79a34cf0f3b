// Stand-in for a speech recognition engine and its microphone (a device that can't be had here).
// It allocates at once, keeps the grammars it is given and hears the words hear() is given: words
// that a rule of an enabled rule grammar matches come back to that grammar as a rule result, any
// other words to the enabled dictation grammar as dictation, with one alternative. Run by hand,
// its microphone is the file (a FIFO) that -Dspeech.microphone names: each line written is heard.
package javax.speech.recognition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.speech.AudioListener;
import javax.speech.AudioManager;
import javax.speech.EngineListener;
import javax.speech.EngineModeDesc;

public class StandInRecognizer implements Recognizer, RecognizerProperties, SpeakerManager, AudioManager {
	public static final String NAME = "Stand-in recognizer";
	private static final long DEALLOCATED = 1L, ALLOCATED = 4L, LISTENING = 4294967296L;
	private static final Vector<StandInRecognizer> ALLOCATED_ENGINES = new Vector<StandInRecognizer>();
	private static final SpeakerProfile SPEAKER = new SpeakerProfile("default");

	private long state = DEALLOCATED;
	private final Vector<AudioListener> audioListeners = new Vector<AudioListener>();
	private final Vector<EngineListener> engineListeners = new Vector<EngineListener>();
	private final Map<String, StandInGrammar> ruleGrammars = new LinkedHashMap<String, StandInGrammar>();
	private final StandInGrammar dictation = new Dictation();

	static {
		final String mic = System.getProperty("speech.microphone");
		if (mic != null) {
			Thread t = new Thread("microphone") {
				public void run() {
					try {
						do {
							BufferedReader in = new BufferedReader(new FileReader(mic));
							for (String line; (line = in.readLine()) != null;)
								hear(line);
							in.close();
						} while (!new File(mic).isFile()); // a FIFO opens again for the next writer
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	public StandInRecognizer(EngineModeDesc desc) {
	}

	/** What the microphone picks up, heard by every allocated stand-in engine. */
	public static void hear(String spoken) {
		for (StandInRecognizer r : ALLOCATED_ENGINES.toArray(new StandInRecognizer[0]))
			r.listen(spoken.trim().toLowerCase().split("\\s+"));
	}

	private void listen(String[] words) {
		for (AudioListener l : audioListeners.toArray(new AudioListener[0]))
			if (l instanceof RecognizerAudioListener) {
				RecognizerAudioListener al = (RecognizerAudioListener) l;
				al.speechStarted(new RecognizerAudioEvent(this, 0f));
				al.audioLevel(new RecognizerAudioEvent(this, 0.5f));
				al.speechStopped(new RecognizerAudioEvent(this, 0f));
			}
		if (!testEngineState(LISTENING))
			return;
		synchronized (this) {
			for (StandInGrammar g : ruleGrammars.values())
				if (g.enabled)
					for (Map.Entry<String, Rule> rule : g.rules.entrySet())
						if (rule.getValue().matches(words)) {
							g.accept(words, "<" + rule.getKey() + ">");
							return;
						}
		}
		if (dictation.enabled)
			dictation.accept(words, null);
	}

	/**
	 * Unlike a JSAPI engine, this goes straight to ALLOCATED and LISTENING, with no
	 * ALLOCATING_RESOURCES step and no event: the engine listeners kept here are never called.
	 */
	public synchronized void allocate() {
		state = ALLOCATED | LISTENING;
		ALLOCATED_ENGINES.add(this);
		notifyAll();
	}

	public synchronized void deallocate() {
		state = DEALLOCATED;
		ALLOCATED_ENGINES.remove(this);
		notifyAll();
	}

	public synchronized void waitEngineState(long wanted) throws InterruptedException {
		while (!testEngineState(wanted))
			wait();
	}

	public synchronized boolean testEngineState(long wanted) {
		return (state & wanted) == wanted;
	}

	/**
	 * This only clears LISTENING and sets no SUSPENDED state. Words heard meanwhile reach no
	 * grammar until commitChanges sets LISTENING again.
	 */
	public synchronized void suspend() {
		state &= ~LISTENING;
	}

	public synchronized void commitChanges() {
		if (testEngineState(ALLOCATED))
			state |= LISTENING;
		notifyAll();
	}

	/**
	 * resume, requestFocus and forceFinalize do nothing here.
	 */
	public void resume() {
	}

	public void requestFocus() {
	}

	public void forceFinalize(boolean flush) {
	}

	public DictationGrammar getDictationGrammar(String name) {
		return (DictationGrammar) dictation;
	}

	public synchronized RuleGrammar getRuleGrammar(String name) {
		return ruleGrammars.get(name);
	}

	public synchronized RuleGrammar newRuleGrammar(String name) {
		StandInGrammar g = new StandInGrammar();
		ruleGrammars.put(name, g);
		return g;
	}

	public RecognizerProperties getRecognizerProperties() {
		return this;
	}

	public void setResultAudioProvided(boolean audio) {
	}

	public void setNumResultAlternatives(int max) {
	}

	public SpeakerManager getSpeakerManager() {
		return this;
	}

	public SpeakerProfile[] listKnownSpeakers() {
		return new SpeakerProfile[] { SPEAKER };
	}

	public void setCurrentSpeaker(SpeakerProfile speaker) {
	}

	public AudioManager getAudioManager() {
		return this;
	}

	public void addAudioListener(AudioListener listener) {
		audioListeners.add(listener);
	}

	public void removeAudioListener(AudioListener listener) {
		audioListeners.remove(listener);
	}

	public void addEngineListener(EngineListener listener) {
		engineListeners.add(listener);
	}

	public void removeEngineListener(EngineListener listener) {
		engineListeners.remove(listener);
	}

	private static class StandInGrammar implements RuleGrammar {
		private volatile boolean enabled;
		private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();
		private final Vector<ResultListener> listeners = new Vector<ResultListener>();

		/**
		 * This takes effect at once, where JSAPI applies a grammar change only at commitChanges.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void addResultListener(ResultListener listener) {
			listeners.add(listener);
		}

		public void removeResultListener(ResultListener listener) {
			listeners.remove(listener);
		}

		public Rule ruleForJSGF(String text) throws GrammarException {
			return Rule.parse(text);
		}

		/**
		 * isPublic is ignored: every rule in the grammar is matched, public or not.
		 */
		public void setRule(String ruleName, Rule rule, boolean isPublic) {
			rules.put(ruleName, rule);
		}

		/**
		 * Listeners get only resultAccepted, never the resultCreated and resultUpdated that a
		 * JSAPI recognizer sends first.
		 */
		private void accept(String[] words, String ruleName) {
			Heard heard = new Heard(this, words, ruleName);
			for (ResultListener l : listeners.toArray(new ResultListener[0]))
				l.resultAccepted(new ResultEvent(heard));
		}
	}

	private static class Dictation extends StandInGrammar implements DictationGrammar {
	}

	/** A heard result: every word comes from the one rule, or from dictation. */
	private static class Heard implements FinalRuleResult, FinalDictationResult {
		private final Grammar grammar;
		private final ResultToken[] tokens;
		private final String ruleName;

		Heard(Grammar grammar, String[] words, String ruleName) {
			this.grammar = grammar;
			this.ruleName = ruleName;
			final long time = System.currentTimeMillis();
			tokens = new ResultToken[words.length];
			for (int i = 0; i < words.length; i++) {
				final String word = words[i];
				tokens[i] = new ResultToken() {
					public String getSpokenText() {
						return word;
					}

					public long getStartTime() {
						return time;
					}

					public long getEndTime() {
						return time;
					}
				};
			}
		}

		public Grammar getGrammar() {
			return grammar;
		}

		public ResultToken[] getBestTokens() {
			return tokens;
		}

		public ResultToken getBestToken(int tokNum) {
			return tokens[tokNum];
		}

		public int numTokens() {
			return tokens.length;
		}

		/**
		 * k is ignored.
		 */
		public String getRuleName(int k) {
			if (ruleName == null)
				throw new ResultStateError("not a rule result");
			return ruleName;
		}

		public ResultToken[][] getAlternativeTokens(ResultToken fromToken, ResultToken toToken, int max) {
			return new ResultToken[][] { tokens };
		}
	}
}
