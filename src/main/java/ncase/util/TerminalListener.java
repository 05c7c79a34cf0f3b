package ncase.util;

/**
A listener that will wait for a terminal command
*/
public interface TerminalListener {

	/**
	Return the result(s) of a command
	* @return StringBuffer[] if null, prompt will be displayed in event source. Otherwise last array element be the prompt
	* @param evt the Terminal Event
	*/
	public StringBuffer[] terminalReturned(TerminalEvent evt);
	/**
	Return the result(s) of a command
	* @return StringBuffer[] if null, prompt will be displayed in event source. Otherwise last array element be the prompt
	*/
	public StringBuffer[] terminalInterrupted();
	}
