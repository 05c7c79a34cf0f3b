package ncase.query;

import com.sr.SpeechListener;
import com.sr.SpeechRecogniser;

import java.util.Vector;

import ncase.util.NCaseUI;

/**
 * SpeechMonitor
 * Service: serve speech engine to some client
 */

public class SpeechMonitor implements SpeechListener
{
// statics
private static SpeechMonitor		theInstance;

// flags
private boolean						speechInstalled=false;

// listeners
private Vector						speechListeners=new Vector();

// private constructor
private SpeechMonitor()
{
}


/**
 * get instance of monitor
 * @return speech monitor
 */
public static SpeechMonitor getMonitorInstance()
{
// use existing engine again
if (theInstance!=null)
	return theInstance;

// create a new one
theInstance=new SpeechMonitor();
// Speech availability is decided once, when the single instance is first requested.
theInstance.initializeEngine();
return theInstance;
}


/**
 * addSpeechListener
 */
public void addSpeechListener(SpeechMonitorListener listener)
{
// Duplicates are ignored, so a listener is called once per event.
if (!speechListeners.contains(listener))
	speechListeners.addElement(listener);
}


/**
 * removeSpeechListener
 */
public void removeSpeechListener(SpeechMonitorListener listener)
{
speechListeners.removeElement(listener);
}


/**
 * contextChange
 * drops all listeners
 */
public void contextChange()
{
speechListeners.clear();
}


/**
 * isSpeechInstalled
 * @return speech engine install state
 */
public boolean isSpeechInstalled()
{
return speechInstalled;
}


/**
 * audioVolume
 */
public void audioVolume(float vol)
{
fireVolumeEvent(vol);
}


// fireVolumeEvent
private void fireVolumeEvent(float vol)
{
// volume monitors
for (int listener=speechListeners.size()-1; listener>=0; listener--)
	{
	SpeechMonitorListener l=(SpeechMonitorListener)speechListeners.elementAt(listener);
	try{l.audioVolume(vol);}
	catch (Exception e)
		{
		// A listener that throws is dropped for good.
		speechListeners.removeElementAt(listener);
		}
	}
}


/**
 * outputDictation
 */
public void outputDictation(String[] dictation, String[][] alt)
{
fireDictationEvent(dictation, alt);
}


// fireDictationEvent
private void fireDictationEvent(String[] dictation, String[][] alt)
{
// dictation listeners
for (int listener=speechListeners.size()-1; listener>=0; listener--)
	{
	SpeechMonitorListener l=(SpeechMonitorListener)speechListeners.elementAt(listener);
	try{l.outputDictation(dictation, alt);}
	catch (Exception e)
		{
		speechListeners.removeElementAt(listener);
		}
	}
}


// initializeEngine
private void initializeEngine()
{
// only load the engine if the javax speech classes are present
speechInstalled=false;

try
	{
// does the class exist?
	Class.forName("javax.speech.recognition.ResultListener");
	}
catch (Exception e)
	{
	return;
	}

try
	{
	speechInstalled=SpeechRecogniser.loadRecognizerEngine(this);
	}
catch (UnsatisfiedLinkError e)
	{
	NCaseUI.trace("SpeechMonitor", "jsapi install or license issue:"+e, 3);
	}
catch (Exception e)
	{
	NCaseUI.trace("SpeechMonitor", "jsapi error:"+e, 3);
	}

if (speechInstalled)
	{
	System.out.println("SpeechMonitor is installed");
	try
		{
		String[]	engineList=SpeechRecogniser.getEngineList();
		if (engineList==null || engineList.length<1)
			{
			System.out.println("SpeechMonitor no engines!");
			speechInstalled=false;
			return;
			}

		System.out.println("SpeechMonitor start engine="+engineList[0]);
		// Only the first listed engine is ever started.
		SpeechRecogniser.startEngine(0);
		System.out.println("SpeechMonitor started engine="+engineList[0]);
		}
	catch (Exception e)
		{
		speechInstalled=false;
		e.printStackTrace();
		}
	}
}


/**
 * setLocalGuiGrammar
 * @param languageId e.g. standard
 * @param guiPairs   e.g. words, actions
 */
public void setLocalGuiGrammar(String languageId, String[][] guiPairs)
{
SpeechRecogniser.installLocalGuiGrammar(languageId, guiPairs);
}


/**
 * isListening
 * @return true if listening
 */
public boolean isListening()
{
// Calls into the recogniser only when the engine loaded and started.
if (!speechInstalled)
	return false;

return SpeechRecogniser.isListening();
}


/**
 * setListening
 * @param listening
 */
public void setListening(boolean listening)
{
if (speechInstalled)
	SpeechRecogniser.setListening(listening);
}


}; // SpeechMonitor
