/*
 * Relays the recognizer's audio-level events to registered SpeechListener objects as audioVolume
 * calls. When constructed with level true, it also prints start, stop and level events to standard
 * output. SpeechRecogniser attaches one shared instance to the recognizer's audio manager.
 */
package com.sr;

import java.util.Vector;

import javax.speech.recognition.RecognizerAudioAdapter;
import javax.speech.recognition.RecognizerAudioEvent;

public class AudioMonitor extends RecognizerAudioAdapter {
	
	private boolean level=false;
	private Vector listener=null;

	public AudioMonitor(){
	}
	public AudioMonitor(boolean level){
		this.level=level;
	}
	
	private void fireAudioVolume(float volume) {
		if(listener!=null)
			for(int i=0;i<listener.size();i++)
				((SpeechListener)listener.get(i)).audioVolume(volume);
	}

	public boolean addListener(SpeechListener listener) {
		if(this.listener==null) this.listener=new Vector();
		return this.listener.add(listener);
	}
	public boolean removeListener(SpeechListener listener) {
		// The vector is created even when removing, so remove returns false when nothing has been
		// added yet.
		if(this.listener==null) this.listener=new Vector();
		return this.listener.remove(listener);
	}

	public void speechStarted(RecognizerAudioEvent e) {
		if(level)
			System.out.println("Speech started" ); 
	}

	public void speechStopped(RecognizerAudioEvent e) {
		if(level)
			System.out.println("Speech stopped");
	}

	public void audioLevel(RecognizerAudioEvent e) {
		if(level)
			System.out.println("AudioLevel "+e.getAudioLevel());
		this.fireAudioVolume(e.getAudioLevel());
	}

}
