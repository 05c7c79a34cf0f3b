/*
 * Callback contract for recognized words and audio volume updates.
 */
package com.sr;

public interface SpeechListener {

	void outputDictation(String[]rules, String[][]dictation);
	void audioVolume(float volume);
	
}
