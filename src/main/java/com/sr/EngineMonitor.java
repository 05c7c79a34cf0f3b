/*
 * Gives each of its recognizer and engine callbacks an empty body, so an instance registered on a
 * recognizer takes no action on any state change or error. SpeechRecogniser.startEngine registers
 * it and stopEngine removes it. Handling for a particular event would go in the matching method.
 */
package com.sr;

import javax.speech.EngineErrorEvent;
import javax.speech.EngineEvent;
import javax.speech.recognition.RecognizerEvent;
import javax.speech.recognition.RecognizerListener;

public class EngineMonitor implements RecognizerListener {

	public void changesCommitted(RecognizerEvent e) {
	}

	public void focusGained(RecognizerEvent e) {
	}

	public void focusLost(RecognizerEvent e) {
	}

	public void recognizerListening(RecognizerEvent e) {
	}

	public void recognizerProcessing(RecognizerEvent e) {
	}

	public void recognizerSuspended(RecognizerEvent e) {
	}

	public void engineAllocated(EngineEvent e) {
	}

	public void engineAllocatingResources(EngineEvent e) {
	}

	public void engineDeallocated(EngineEvent e) {
	}

	public void engineDeallocatingResources(EngineEvent e) {
	}

	public void engineError(EngineErrorEvent e) {
	}

	public void enginePaused(EngineEvent e) {
	}

	public void engineResumed(EngineEvent e) {
	}

}
