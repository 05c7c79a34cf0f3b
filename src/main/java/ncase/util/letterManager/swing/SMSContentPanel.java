/*
 * Holds a text area for an SMS message with a live character count beneath it, in a fixed-size
 * panel laid out by hand. Typing in the area calls keyTyped, which rewrites the count label.
 * doLayout gives the label a 50 pixel strip at the bottom and the area the rest.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class SMSContentPanel extends JPanel implements KeyListener
{
	protected Dimension dimension;
	protected JTextArea txaSMSContent;

	private JLabel lblCount;

	public SMSContentPanel()
	{
		this(new Dimension(300, 500));
	}

	/**
	 * Sets the current, preferred, minimum and maximum size all to dim, so the panel keeps one
	 * size; the no-argument constructor uses 300 by 500.
	 */
	public SMSContentPanel(Dimension dim)
	{
		dimension = dim;
		setSize(dimension);
		setPreferredSize(dimension);
		setMaximumSize(dimension);
		setMinimumSize(dimension);
		setLayout(null);
		setupPanel();
	}

	private void setupPanel()
	{
		setBackground(java.awt.Color.white);


		lblCount = new JLabel("[Count = 0/160]");
		lblCount.setForeground(java.awt.Color.darkGray);
		lblCount.setFont(new java.awt.Font("Arial", 1, 14));

		txaSMSContent = new JTextArea();
		txaSMSContent.setEnabled(true);
		txaSMSContent.setEditable(true);
		txaSMSContent.setBackground(java.awt.Color.white);
		txaSMSContent.setForeground(java.awt.Color.darkGray);
		txaSMSContent.setFont(new java.awt.Font("Arial", 1, 14));
		txaSMSContent.setBorder(new CompoundBorder(new LineBorder(java.awt.Color.lightGray, 1),new EmptyBorder(0,5,0,0)));
		txaSMSContent.setLineWrap(true);
		txaSMSContent.setWrapStyleWord(true);
		txaSMSContent.addKeyListener(this);
		


		add(lblCount);
		add(txaSMSContent);
	}

	public void doLayout()
	{
		lblCount.setSize(getSize().width,50);
		txaSMSContent.setSize(getSize().width, getSize().height - lblCount.getSize().height);
		txaSMSContent.setLocation(0,0);
		lblCount.setLocation(txaSMSContent.getLocation().x,txaSMSContent.getSize().height+ txaSMSContent.getLocation().y);
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
		int i = 0;
		// Backspace and the delete character (127) take away the one character appended below, so
		// the count stays at the current text length.
		if (e.getKeyChar() == e.VK_BACK_SPACE || e.getKeyChar() == (char)127)
		{
			i = -1;
		}
		String temp = txaSMSContent.getText() + e.getKeyChar();
		int i1 = temp.length() + i;
		// Rounds up to the next multiple of 160 above the count: 6 characters show 6/160, and 160
		// characters show 160/320.
		int i2 = (i1 / 160 + 1) * 160;
		lblCount.setText("[Count = " + i1 + "/" + i2 + "]");
	}
}
