/*
 * ThumbnailButton set up with fixed speech image names and a speech-not-installed text.
 */
package ncase.swing;

public class SpeechButton extends ThumbnailButton {

	public SpeechButton() {
		super("speech.gif", "speech.gif", "speech.on","Speech not Installed");
	}

}
