/*
 * Holds recognizer state in static fields and drives it in order. loadRecognizerEngine creates a
 * recognizer for each engine Central reports and registers one SpeechListener with the audio and
 * result monitors. startEngine allocates the chosen engine and enables dictation.
 * installLocalGuiGrammar adds rule grammars to the running engine, and stopEngine detaches the
 * monitors and deallocates. REC and RMD are parallel arrays with the same indexes, and IDX marks
 * the started engine, or -1 when none is started. startEngine must succeed before
 * installLocalGuiGrammar or stopEngine is called.
 */
package com.sr;

import java.beans.PropertyVetoException;

import javax.speech.Central;
import javax.speech.EngineException;
import javax.speech.EngineList;
import javax.speech.EngineStateError;
import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.RecognizerProperties;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.SpeakerManager;

public class SpeechRecogniser {

	private static int IDX = -1;
	private static AudioMonitor AM = new AudioMonitor();
	private static EngineMonitor EM = new EngineMonitor();
	private static ResultMonitor RM = new ResultMonitor();
	
	private static DictationGrammar DICT = null;
	private static Recognizer[] REC = null;
	private static RecognizerModeDesc[] RMD = null;

	private static String DICTSTR = "dictation";
	public static String[] getEngineList() {

		String[] list = null;
		// Returns null when no engines were loaded. Otherwise names appear in REC order, so a
		// name's position is the idx to pass to startEngine.
		if (REC != null && REC.length > 0) {
			list = new String[REC.length];
			for (int i = 0; i < REC.length; i++)
				list[i] = RMD[i].getEngineName();
		}
		return list;
	}

	public static boolean loadRecognizerEngine(SpeechListener SRC) {
		try {
			// Passing null asks Central for every available recognizer, whatever its mode.
			EngineList list = Central.availableRecognizers(null);
			int len=list!=null ? list.size() : 0;
			if(list!=null && len>0) {
				REC=new Recognizer[len];
				RMD=new RecognizerModeDesc[len];
				for(int i=0;i<len;i++){
					RMD[i]=(RecognizerModeDesc)list.elementAt(i);
					REC[i]=Central.createRecognizer(RMD[i]);
				}
			}
			list=null;
			
			// Returns true even when no engine was found, which leaves REC null so startEngine
			// returns false. Each call adds SRC again, and Vector keeps duplicates.
			AM.addListener(SRC);
			RM.addListener(SRC);
			return true;
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (EngineException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean startEngine(int idx) {
		// IDX is set before allocation, so it stays set when a later step throws and false is
		// returned.
		if (REC == null || idx >= REC.length)
			return false;
		else
			IDX = idx;

		try {
			REC[IDX].addEngineListener(EM);
			REC[IDX].getAudioManager().addAudioListener(AM);
			REC[IDX].allocate();
			// wait until the engine is allocated
			REC[IDX].waitEngineState(4L);
			// The dictation grammar is looked up by the name in DICTSTR and gets RM attached, so
			// dictation results reach the listeners.
			DICT = REC[IDX].getDictationGrammar(DICTSTR);

			DICT.setEnabled(true);
			DICT.addResultListener(RM);
			RecognizerProperties props = REC[IDX].getRecognizerProperties();
			props.setResultAudioProvided(true);
			props.setNumResultAlternatives(4);
			// use the training of the first known speaker
			SpeakerManager sm = REC[IDX].getSpeakerManager();
			// Needs at least one known speaker. With none, the array access throws an exception
			// that none of the catch clauses below handles.
			sm.setCurrentSpeaker(sm.listKnownSpeakers()[0]);
			// Commits the grammar and property changes made above before focus is requested.
			REC[IDX].commitChanges();
			REC[IDX].requestFocus();
			// wait until the recognizer is listening
			REC[IDX].waitEngineState(4294967296L);
			return true;
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (EngineException ex) {
			ex.printStackTrace();
		} catch (EngineStateError ex) {
			ex.printStackTrace();
		} catch (PropertyVetoException ex) {
			ex.printStackTrace();
		} catch (GrammarException ex) {
			ex.printStackTrace();
		}

		return false;
		
	}
	
	public static boolean isListening(){
		if(RM!=null)
			return RM.isListening();
		else
			return false;
	}
	public static void setListening(boolean listening){
		if(RM!=null)
			RM.setListening(listening);
	}
	public static boolean stopEngine() {
		try {
			RecognizerProperties props = REC[IDX].getRecognizerProperties();
			props.setResultAudioProvided(false);
			props.setNumResultAlternatives(0);
			if(DICT!=null) {
				DICT.setEnabled(false);
				DICT.removeResultListener(RM);
			}
			REC[IDX].getAudioManager().removeAudioListener(AM);
			REC[IDX].removeEngineListener(EM);

			// only deallocate when allocated and not already deallocating
			if (REC[IDX].testEngineState(4L) && !REC[IDX].testEngineState(8L))
				try {
					REC[IDX].forceFinalize(true);
					REC[IDX].deallocate();
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
			// Only IDX is reset; REC is kept, so startEngine can be called again without
			// reloading.
			IDX=-1;
			props=null;

			return true;
		} catch (PropertyVetoException ex) {
			ex.printStackTrace();
			return false;
		}
	}
  
	public static void installLocalGuiGrammar(String gramName, String[][] rules) {
				
		try { 
  	        // An existing grammar of that name is kept unchanged, so installing the same name
  	        // twice keeps the first rules.
  	        if(REC[IDX].getRuleGrammar(gramName)!=null) return;
	        // Suspended while the grammar is built and committed, then resumed at the end.
	        REC[IDX].suspend();
  
	        RuleGrammar gram = REC[IDX].newRuleGrammar(gramName);
	        Rule rule = null;
	        // Each row is a rule name followed by JSGF text, and each rule is set public.
	        // ResultMonitor toggles listening when the matched name equals <speechoff> or
	        // <speechon>.
	        for(int i=0;i<rules.length; i++) {
		    	rule = gram.ruleForJSGF(rules[i][1]);
		    	gram.setRule(rules[i][0], rule, true);
	        }
	        gram.addResultListener(RM);
	        gram.setEnabled(true);
            REC[IDX].commitChanges();
            REC[IDX].requestFocus();
            REC[IDX].resume();
		} catch (Exception ex) {
				ex.printStackTrace();
				// Resumes after any failure above, so a partly built grammar does not leave the
				// recognizer suspended.
				try {
					REC[IDX].resume();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

}
