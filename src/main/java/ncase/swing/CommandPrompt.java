package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import ncase.util.NCaseUI;
import ncase.util.TerminalEvent;
import ncase.util.TerminalListener;

/**
 * Terminal panel with a scrollback area above and a single line prompt below; commands run on a
 * background thread through the single TerminalListener.
 */
public class CommandPrompt extends JPanel implements KeyListener, MouseListener {
	/** Name for user **/
	private static String DEFAULT_PROMPT = System.getProperty("user.name")+"@DE_"+NCaseUI.getVersion();
	/** Default message appears when CMD is opened **/
	private static String DEFAULT_MESSAGE = "Welcome to the Pukka-J DICOM Explorer Command Terminal V2.0"+"\n"+
		"DICOM Explorer Version "+NCaseUI.getVersion()+"\n";
	/** Maxium amount of characters allowed in the terminal at one time */
	private static int TERMINAL_SIZE = NCaseUI.getInteger("Terminal.maxSize", 10000);
	/** Maxium amount of commands that can be remembered */
	private static int COMMAND_HISTORY_MAXSIZE = NCaseUI.getInteger("Terminal.maxHistorySize", 50);
	
	/** When waiting for result from command line */
	volatile boolean waiting = false;
	/** Remembers a list of commands **/
	private Vector commandHistory;
	/** Remembers just the last command */
	Vector lastCommand;
	/** Current history entry **/
	private int entry;
	
	/** Interface to be implemented to get a command and return an array of result */
	TerminalListener terminalListener;
	/** Shows what will be in front of the command prompt each time a command is entered**/
	private String prompt;
	/** Terminal area **/
	private CMDTextArea terminal;
	/** Command prompt area **/
	private CMDTextArea commandPrompt;
	/** When <<terminalListener>> is happy this is where the result is set in, is cleared (null) once results are set to the terminal*/
	StringBuffer[] result;
	/** Counts the commands entered, so a result thread can tell that its command is still the current one */
	private int commandCount;
	
	public CommandPrompt() {
		this(DEFAULT_PROMPT, DEFAULT_MESSAGE);
	}
	
	public CommandPrompt(String namePrompt, String welcomeMessage) {
		super();
		setLayout(null);
		setFocusable(false);
		
		prompt = namePrompt + ">";
		
		commandHistory = new Vector();
		lastCommand = new Vector();
		//no history entry yet
		entry = -1;
		
		
		//generate the terminal from a zero length string, then insert
		//the welcome message NOT from constructor
		LengthLimitedDocument thisDoc = new LengthLimitedDocument(this, TERMINAL_SIZE);
		try {
			thisDoc.insertString(0, welcomeMessage,null);
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		terminal = new CMDTextArea(this, thisDoc);
		terminal.setEditable(false);
		terminal.setFocusable(false);
		add(terminal);
		
		//prompt area for user to enter their command
		commandPrompt = new CMDTextArea(this, prompt);
		commandPrompt.addKeyListener(this);
		commandPrompt.addMouseListener(this);
		add(commandPrompt);
	}
	
	/**
	 * The listener call runs off the event thread and its result is printed on the event thread;
	 * if the command was interrupted, the thread's late result is not printed, even once a newer
	 * command runs.
	 */
	private void getResult() {
				final int command = ++commandCount;
				new Thread("Result Thread") {
		
			public void run() {
				StringBuffer[] returned = null;
				if (terminalListener != null) {
					TerminalEvent te = new TerminalEvent();
					te.setSource(this);
					te.setCommand( ((String) lastCommand.elementAt(0)) );				
					//fire the listeners and get an array of output as result
					returned = terminalListener.terminalReturned(te);
				}
				final StringBuffer[] output = returned;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						//only update if the command was not interrupted meanwhile
						if (waiting && command == commandCount) {
							result = output;
							updateTerminal();
						}
					}
				});
			}
				}.start();
				
	}
		
	/**
	 * This runs on the event thread, from the key handler or handed over by the result thread.
	 */
	final void updateTerminal() {
		if (result != null) {
			for(int i=0;i < result.length; i++) {
                terminal.append("\n"+result[i].toString());
    				
               scrollRectToVisible(commandPrompt.getBounds());
			}
			//clear the results so the same ones are not printed again
			result = null;
		}
		setCmd();
	}
	
	private void setCmd() {
		
		transferFocus();
		
		//always reset the command prompt area to the prompt text
		commandPrompt.setText(prompt);
				
		commandPrompt.setCaretPosition(prompt.length());

		//resize where things are
		doLayout();
		scrollRectToVisible(commandPrompt.getBounds());
		
		repaint();
		
		//all finished for the moment
		waiting = false;
				
	}
	
	/**
	 * The terminal takes its preferred height and the prompt fills the space below it.
	 */
	public void doLayout() {
		Dimension thisLayoutSize = getSize();
		
		//do terminal
		Dimension terminalBounds = terminal.getPreferredSize();;
		terminal.setBounds(0, 0, thisLayoutSize.width, terminalBounds.height);
		
		//do command prompt
		commandPrompt.setBounds(0, terminalBounds.height, thisLayoutSize.width, thisLayoutSize.height);
	}
	
	public Dimension getPreferredSize()
	{
		return new Dimension( (int) getSize().getWidth(), commandPrompt.getPreferredSize().height + terminal.getPreferredSize().height);
	}
	
	/**
	 * Only one listener is allowed, and the method returns false if one is already set.
	 */
	public boolean addTerminalListener(TerminalListener tl) {
		if (terminalListener == null) {
			this.terminalListener = tl;
			return true;
		}
		else
		return false;
	}

	public boolean removeTerminalListener(TerminalListener tl) {
		if (terminalListener == tl) {
			//null it
			terminalListener = null;
			return true;
		}
		else
		return false;
	}
	
	public void keyPressed(KeyEvent ke) {
		//while waiting, only CTRL + C is handled
		if (waiting) {
			// Key char 3 is CTRL+C; note that this calls terminalListener without checking it for
			// null.
			if  (ke.getKeyChar() == 3) {
				waiting = false;
				result = terminalListener.terminalInterrupted();
	
				//updateTerminal AFTER changed waiting field
				updateTerminal();
				setCmd();
				
			}
			//does nothing if waiting and not of that interest ... 
			ke.consume();
		}
		else if (ke.getKeyCode() == KeyEvent.VK_LEFT || ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			//stop any left movements or backspace removing the last part of the prompt
			if (commandPrompt.getCaretPosition() <= prompt.length())
				ke.consume();
		}
		else if (ke.getKeyCode() == KeyEvent.VK_HOME) {
			commandPrompt.setCaretPosition(prompt.length());
			ke.consume();
		}
		else if (ke.getKeyChar() == 1) {
			//CTRL + A (Select All)
			commandPrompt.select(prompt.length(), commandPrompt.getText().length());
			ke.consume();
		}
		else if (ke.getKeyCode() == KeyEvent.VK_UP && commandHistory.size() > 0) {
			//first check we aren't at the start of the command history
			if (entry > 0) {
				commandPrompt.setText(prompt+ ((String) commandHistory.elementAt(--entry)));
			}
			ke.consume();
		}
		else if (ke.getKeyCode() == KeyEvent.VK_DOWN  && commandHistory.size() > 0) {
			//while not at the end of the command history
			if (entry < commandHistory.size() - 1) {
				commandPrompt.setText(prompt+((String) commandHistory.elementAt(++entry)));
			}
			else {
				commandPrompt.setText(prompt);
				//indicate that we are at the last + 1
				//position from current
				entry = commandHistory.size();
			}
			ke.consume();
		}
		
		else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
			//highlight everything after the prompt for retrieval
			commandPrompt.select(prompt.length(), commandPrompt.getText().length());
			String uInput = commandPrompt.getSelectedText();
			
			if (lastCommand != null)
				lastCommand.removeAllElements();
			else
				lastCommand = new Vector();
			
			if (uInput != null) {
				commandHistory.addElement(uInput);
				lastCommand.addElement(uInput);
			}
			else {
				//add an empty element
				lastCommand.addElement("");
			}
				
			//if it over the maxium size, then remove the oldest command
			if (commandHistory.size() > COMMAND_HISTORY_MAXSIZE) commandHistory.removeElementAt(0);
			
			//set the entry to then next one
			//(the counter for the command history)
			//to indicate that we are at the position
			//one one higher then the current size
			entry = commandHistory.size();
			
			//append the command input to the terminal
			terminal.append("\n"+commandPrompt.getText());
			
			// The prompt stays empty until setCmd restores it once the result arrives or the
			// command is interrupted.
			commandPrompt.setText("");
			//this is used to prevent adding new user text to the command prompt
			waiting = true;
			
			//fire the listeners etc
			getResult();
			
			ke.consume();
		}
		
		else {
			//if the caret is to the left of the prompt, move it to the end
			if (commandPrompt.getCaretPosition()  < prompt.length()) {			
				commandPrompt.setCaretPosition(commandPrompt.getText().length());
			}
		}
	}
	
	public void keyReleased(KeyEvent ke) {
		//waiting, no input can be processed
		if (waiting)
			ke.consume();
	}
	
	public void keyTyped(KeyEvent ke) {
		//up, down, enter should catch the keyPress event
		//not keyTyped
		//and yet again waiting, we consume.
		if (waiting)
			//again consumes everything	
			ke.consume();
	}
	
	// Handles the command prompt area's mouse clicks
	public void mouseClicked(MouseEvent me) {
		if (me.getSource().equals(commandPrompt)) {
			//a click must not place the caret inside the prompt
			if (commandPrompt.getCaretPosition()  < prompt.length())
				commandPrompt.setCaretPosition(commandPrompt.getText().length());
			me.consume();
		}
	}
	
	public void mouseEntered(MouseEvent me) {
		if (me.getSource().equals(commandPrompt)) {
			me.consume();
		}
	}
	
	public void mouseExited(MouseEvent me) {
		if (me.getSource().equals(commandPrompt)) {
			me.consume();
		}
	}
	
	public void mousePressed(MouseEvent me) {
		if (me.getSource().equals(commandPrompt)) {
			me.consume();
		}
	}
	
	public void mouseReleased(MouseEvent me) {
		if (me.getSource().equals(commandPrompt)) {
			//consume the command prompt's mouse entries
			if (commandPrompt.getCaretPosition()  < prompt.length())
				commandPrompt.setCaretPosition(commandPrompt.getText().length());
			me.consume();
		}
	}

	private static class LengthLimitedDocument extends PlainDocument {
		private int limit;
		private final CommandPrompt owner;
		
		private LengthLimitedDocument(CommandPrompt owner, int limit) {
			this.owner = owner;
			this.limit = limit;
		}		
	
		public void insertString(int pos, String str, AttributeSet attr) throws BadLocationException {
			
					super.insertString(pos, str, attr);
	
					// When the limit is exceeded, a tenth of the limit is cut from the start, then
					// the rest up to the next newline; with 10000 that is 1000 characters and then
					// the remainder of that line.
					if (getLength() > limit) {
						remove(0, limit / 10);
						//and go the the next new line
						remove(0, getText(0, getLength()).indexOf("\n")+1);
					}
				}
	}
	
	private static class CMDTextArea extends JTextArea {
		private final CommandPrompt owner;
		
		private CMDTextArea(CommandPrompt owner) {
			this.owner = owner;
			setAreaDefaults();
		}
		
		private CMDTextArea(CommandPrompt owner, PlainDocument pd) {
			super(pd);
			this.owner = owner;
			setAreaDefaults();
		}
		
		private CMDTextArea(CommandPrompt owner, String s) {
			super(s);
			this.owner = owner;
			setAreaDefaults();
		}
		
		private void setAreaDefaults() {
			// The caret is placed past the prompt length even for the terminal area, so the
			// welcome text must be at least that long.
			setCaretPosition(owner.prompt.length());
			setCaretColor(getFontColor());
			setBackground(Color.black);
			setLineWrap(true);
			setWrapStyleWord(false);
			setBorder(null);
			
			//font color is taken from NCaseUI's properties
			setForeground(getFontColor());		
			setFont(new Font("Lucida Console", 0, 12));
		}

		private Color getFontColor() {
			return NCaseUI.getColorFromInts("Terminal.fontColor", Color.white);
		}	
	}
}
