/*
 * Feeds phrases to the recognizer's hear method and collects what the SpeechMonitor passes to one
 * listener. The tests check that spoken commands switch speech off and on and update the stored
 * usespeech setting, and that dictation arrives word by word. Before each test the monitor is set
 * to listening, and each phrase goes through say, which waits for at most one result.
 */
package com.sr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.speech.recognition.StandInRecognizer;
import javax.swing.SwingUtilities;

import ncase.query.SliceReviewer;
import ncase.query.SpeechMonitor;
import ncase.query.SpeechMonitorListener;
import ncase.util.NCaseUI;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Voice commands and dictation of the slice reviewer, spoken to the stand-in engine.
 */
public class SpeechTest {
	/**
	 * Each entry holds the rule names and then the first word alternative.
	 */
	static final BlockingQueue<String[][]> heard = new LinkedBlockingQueue<String[][]>();
	static final SpeechMonitorListener EAR = new SpeechMonitorListener() {
		public void audioVolume(float volume) {
		}

		public void outputDictation(String[] rules, String[][] words) {
			// Only words[0] is kept.
			heard.add(new String[][] { rules, words[0] });
		}
	};
	static SliceReviewer reviewer;

	@BeforeClass
	public static void openReviewer() throws Exception {
		SwingUtilities.invokeAndWait(() -> reviewer = new SliceReviewer());
	}

	@Before
	public void listen() {
		SpeechMonitor.getMonitorInstance().setListening(true);
	}

	/** What the engine hears next, as {rules, words}, or null if nothing reaches the listeners. */
	static String[][] say(String words) throws Exception {
		heard.clear();
		SpeechMonitor.getMonitorInstance().addSpeechListener(EAR);
		StandInRecognizer.hear(words);
		// Waits up to two seconds; null means no result reached the listener within that time.
		String[][] r = heard.poll(2, TimeUnit.SECONDS);
		// the monitor takes up the new listening state after it has told the listeners
		Thread.sleep(200);
		return r;
	}

	@Test
	public void voiceCommandsAndDictation() throws Exception {
		assertTrue(SpeechMonitor.getMonitorInstance().isSpeechInstalled());

		String[][] r = say("computer off");
		assertArrayEquals(new String[] { "<speechoff>", "<speechoff>" }, r[0]);
		// Switching speech off also stores false under slicereview.usespeech.
		assertFalse(NCaseUI.getBoolean("slicereview.usespeech", true));
		r = say("Start listening");
		assertEquals("<speechon>", r[0][0]);
		assertTrue(NCaseUI.getBoolean("slicereview.usespeech", false));

		r = say("the kidneys are normal");
		// Dictation arrives with a null rule array and the words split one per element.
		assertNull(r[0]);
		assertArrayEquals(new String[] { "the", "kidneys", "are", "normal" }, r[1]);
	}

	@Test
	public void commandsWaitWhileSpeechIsOff() throws Exception {
		assertEquals("<speechoff>", say("speech off")[0][0]);
		// While speech is off a command phrase reaches no listener, yet plain dictation is still
		// passed on.
		assertNull(say("blue tit"));
		assertEquals("dictation goes on", "fine", say("fine")[1][0]);
		assertEquals("<speechon>", say("computer")[0][0]);
		// A misheard wording still matches the command, and leading words such as "a tissue" are
		// accepted as optional.
		assertEquals("<bluetit>", say("blew tit")[0][0]);
		assertEquals("optional words", "<sneeze>", say("a tissue sneeze")[0][0]);
	}
}
