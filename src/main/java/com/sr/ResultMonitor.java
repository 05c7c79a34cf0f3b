/*
 * Receives results from the grammars it is attached to and turns each accepted result into word
 * arrays for SpeechListener.outputDictation. A dictation result yields up to three alternative
 * word rows with null rules. A rule-grammar result yields one word row plus a rule name per token.
 * The rule names <speechoff> and <speechon> set the isDisabled flag, which suppresses later
 * output. Each accepted result is processed on a thread of its own. The printing flag starts false
 * and nothing here sets it; it gates the diagnostic output in the other callbacks.
 */
package com.sr;

import java.util.Calendar;
import java.util.Vector;

import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.FinalDictationResult;
import javax.speech.recognition.FinalResult;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultAdapter;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultStateError;
import javax.speech.recognition.ResultToken;

public class ResultMonitor extends ResultAdapter {

	private boolean printing = false;
	private boolean isDisabled = false;

	private Vector listener = null;

	private void fireOutputDictation(String[] rules, String[][] words) {
		if (listener != null)
			for (int i = 0; i < listener.size(); i++)
				((SpeechListener) listener.get(i)).outputDictation(rules, words);
	}

	private void displayTimes(ResultToken token) {
		if (printing) {
			Calendar calNow = null;

			Calendar calStart = Calendar.getInstance();
			calStart.setTimeInMillis(token.getStartTime());
			// Token times are treated as milliseconds, so a token from 1000 to 2500 gives a length
			// of 1.5 seconds.
			double tokenDuration = (token.getEndTime() - token.getStartTime()) / 1000.0;

			calNow = Calendar.getInstance();
			calNow.setTimeInMillis(System.currentTimeMillis());

			String times = "Result start = " + calStart.get(Calendar.MINUTE) + ":" + calStart.get(Calendar.SECOND)
					+ ", length = " + tokenDuration + ", now=" + calNow.get(Calendar.MINUTE) + ":"
					+ calNow.get(Calendar.SECOND);

			System.out.println(times);
			calNow = null;
			calStart = null;
		}
	}

	public boolean isListening() {
		return !isDisabled;
	}

	public void setListening(boolean listening) {
		isDisabled = (!listening);
	}

	public boolean addListener(SpeechListener listener) {
		if (this.listener == null)
			this.listener = new Vector();
		return this.listener.add(listener);
	}

	public boolean removeListener(SpeechListener listener) {
		if (this.listener == null)
			this.listener = new Vector();
		return this.listener.remove(listener);
	}

	public void resultRejected(ResultEvent e) {
		if (printing) {
			Result r = (Result) e.getSource();
			System.out.println("Result Rejected " + r);
			r = null;
		}
	}

	public void resultCreated(ResultEvent e) {
		if (printing) {
			Result r = (Result) e.getSource();
			System.out.println("Result Created " + r);
			r = null;
		}
	}

	public void resultUpdated(ResultEvent e) {
		if (printing) {
			Result r = (Result) e.getSource();
			System.out.println("Result Updated... " + r);

			ResultToken bestTokens[] = r.getBestTokens();
			if (bestTokens != null && bestTokens.length > 0)
				displayTimes(bestTokens[0]);
			r = null;
			bestTokens = null;
		}
	}

	public void resultAccepted(ResultEvent e) {

		// Declared final so the anonymous Runnable below can capture it.
		final FinalResult r = (FinalResult) e.getSource();

		// Spawn a new thread to do all the work for this event.
			
	
		Runnable doResultAccepted = new Runnable() {
			public void run() {

				try {

					if (r.getGrammar() instanceof DictationGrammar) {

						// If the cast fails, the ClassCastException is caught by the generic
						// handler below and printed.
						FinalDictationResult result = (FinalDictationResult) r;

						// Find the ranges of ResultTokens for the alternatives
						// covering the whole result, up to three alternatives.
						ResultToken[][] altTokenList = result.getAlternativeTokens(result.getBestToken(0),
								result.getBestToken(result.numTokens() - 1), 3);

						if (altTokenList != null) {
							// Row a holds the spoken text of alternative a, one entry per token.
							// Alternatives of three and two tokens therefore give rows of length 3
							// and 2.
							String[][] words = new String[altTokenList.length][];
							for (int a = 0; a < altTokenList.length; a++) {
								words[a] = new String[altTokenList[a].length];

								for (int t = 0; t < altTokenList[a].length; t++) {
									words[a][t] = altTokenList[a][t].getSpokenText();
								}

							}
							// Rules are null for dictation. A rule result that gets fired always
							// carries a rules array.
							fireOutputDictation(null, words);
						}
						
					} else {

						FinalRuleResult result = (FinalRuleResult) r;

						// Now look at the tokens.
						ResultToken bestTokens[] = result.getBestTokens();
						String[][] words = null;
						String[] rules = null;
						// Starts from the current state; the result's rule name, <speechoff> or
						// <speechon>, sets the new one.
						boolean cmd = isDisabled;
						
						if (bestTokens != null) {
							words = new String[1][bestTokens.length];
							rules = new String[bestTokens.length];
							for (int a = 0; a < bestTokens.length; a++) {
								// Every token gets the name from getRuleName(0), so the rules
								// array repeats one name.
								rules[a] = result.getRuleName(0);

								if ("<speechoff>".equals(rules[a]))
									cmd = true;
								else if ("<speechon>".equals(rules[a]))
									cmd = false;

								words[0][a] = bestTokens[a].getSpokenText();

							}
						}

						//fire unless listening was disabled and stays disabled
						if (isDisabled && !cmd || !isDisabled) 
							if (words != null){
								fireOutputDictation(rules, words);
							}
						// Applied only after the firing decision, which needs both the old state
						// and cmd.
						isDisabled = cmd;

					}

				} catch (ResultStateError e1) {
					e1.printStackTrace(System.out);
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
			}
		};
		// A new thread runs for each accepted result, so two results close together may reach
		// listeners in either order.
		new Thread(doResultAccepted).start();

	}

}
