package ncase.util;

/**
 * A command typed at a terminal, handed to its TerminalListener.
 */
public class TerminalEvent {

	private Object source;
	private String command;

	/**
	 * Source and command stay null until their setters are called.
	 */
	public TerminalEvent() {
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
