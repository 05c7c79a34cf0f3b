/*
 * Shows a dialog with a grid of thumbnail buttons, a 48x48 preview of the current pick and
 * OK/Cancel buttons. Clicking a thumbnail in IconList stores it and calls IconPanel, which copies
 * it and repaints the preview. OK or Cancel reaches IconChooser.actionPerformed, which records the
 * command, takes the panel's selection, passes a new event to the one registered listener, then
 * hides and disposes the dialog.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class IconChooser extends JDialog implements ActionListener
{
	public IconChooser (Frame argFrame, String argTitle, Thumbnail argIcon)
	{
		// Modal by default, so showing the dialog blocks the caller until actionPerformed hides
		// it.
		super (argFrame, argTitle, true);


		this.selection = argIcon;
		parent = argFrame;

		initialize(argIcon);
	}

	public IconChooser (Frame argFrame, String argTitle, Thumbnail argIcon, boolean argModal)
	{
		super (argFrame, argTitle, argModal);

		this.selection = argIcon;
		parent = argFrame;

		initialize(argIcon);
	}

	private void initialize (Thumbnail argIcon)
	{
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
		setResizable (false);
		// The chooser is passed as both owner and callback, so OK/Cancel clicks reach
		// actionPerformed here.
		setContentPane (new IconPanel(this, this, argIcon));

		if (parent != null)
		{
			Rectangle r = parent.getBounds();

			// Centers the fixed 330x240 dialog over the parent; a parent at (0,0) sized 1000x800
			// gives (335,280).
			setBounds (r.x + (r.width - 330)/2, r.y + (r.height - 240)/2, 330, 240);
		}
		else
		{
			setBounds (180, 250, 330, 240);
		}
	}

	public void addActionListener (ActionListener argLis)
	{
		// Only one listener is held; a later call replaces the earlier one.
		es = argLis;
	}

	/***
	 *  Accepts OK/CANCEL events, and exposes itself to the user
	 *  via ActionListener callback chain.
	 */
	public void actionPerformed (ActionEvent e)
	{
		// Becomes "OK" or "CANCEL", the action commands set on the buttons in IconPanel.
		state = e.getActionCommand();
		selection = ((IconPanel) getContentPane()).getSelection();

		if (es != null)
		{
			try
			{
				// The event is rebuilt with the dialog as its source, so the listener can call
				// getSelection on it.
				e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, state);

				es.actionPerformed(e);
			}
			catch (Exception ex)
			{
				//  listener failures are ignored
			}
		}

		setVisible(false);
		dispose();
	}

	/***
	 *  Returns null if the state is CANCEL.
	 *  Otherwise, returns the icon currently highlighted.
	 */
	public Thumbnail getSelection ()
	{
		// State starts as "CANCEL", so closing the window without pressing a button also yields
		// null.
		if (state.equals("CANCEL")) return null;
		else return selection;
	}

	// *************//
	//  Underlings //
	// *********** //

	private ActionListener es;
	private Frame parent;
	private String state = "CANCEL";
	private Thumbnail selection;

	private static class IconPanel extends JPanel implements ActionListener
	{
		public IconPanel (IconChooser argGod, ActionListener argCallback, Thumbnail argIcon)
		{
			this.parent  = argGod;
			this.selection = argIcon;
			this.callback = argCallback;

			// Null layout; doLayout places every child.
			setLayout(null);

			ilist = new IconList(parent, this, selection);
			buttons = new JScrollPane(ilist);
			add (buttons);


			ok = new JButton(NCaseUI.getTranslation("OK"));

			if (argCallback != null) ok.addActionListener(argCallback);

			ok.setActionCommand("OK");
			add (ok);


			cancel = new JButton(NCaseUI.getTranslation("Cancel"));

			if (argCallback != null) cancel.addActionListener(argCallback);

			cancel.setActionCommand("CANCEL");
			add (cancel);
		}

		public void actionPerformed (ActionEvent e)
		{
			selection = ilist.getSelection();

			repaint();
		}

		public void doLayout()
		{
			Dimension d = getSize();
			Dimension bd = cancel.getPreferredSize();

			cancel.setBounds(d.width - (bd.width + 4), d.height - (bd.height + 4), bd.width, bd.height);
			// The scroll pane starts at x=64, leaving a left column for the preview painted at
			// (4,4) and the OK button at y=64.
			buttons.setBounds(64, 4, d.width - 68, d.height - (bd.height + 12));

			bd = ok.getPreferredSize();
			ok.setBounds(4, 64, bd.width, bd.height);
		}

		public Thumbnail getSelection () { return selection; }

		public void paint (Graphics g)
		{
			super.paint(g);

			if (selection != null)
			{
				selection.setPreferredSize(new Dimension(48, 48));
				// The preview fills the 48x48 area at (4,4) that the scroll pane leaves free.
				selection.paintIcon(this, g, 4, 4);
			}
		}

		// ****** //
		//  Guts  //
		// ****** //

		private JButton cancel, ok;
		private JScrollPane buttons;
		private Thumbnail selection;
		private IconList ilist;
		private ActionListener callback;
		private final IconChooser parent;
	}

	private static class IconList extends JPanel implements ActionListener
	{
		public IconList (IconChooser argGod, ActionListener argCallback, Thumbnail argIcon)
		{
			this.parent  = argGod;
			setLayout(null);

			callback = argCallback;
			selection = argIcon;

			// One button per thumbnail; its action command holds the array index, parsed back in
			// actionPerformed.
			nails = ImageServerFactory.getDefaultThumbnailServer().getAllThumbnails();

			button = new JButton[nails.length];
			for (int i = 0; i < button.length; i++)
			{
				button[i] = new JButton(nails[i]);
				button[i].setBackground(Color.green);
				button[i].setActionCommand(""+i);
				button[i].addActionListener(this);
				add (button[i]);
			}
		}

		public Thumbnail getSelection () { return selection; }
		public Dimension getPreferredSize ()
		{
			// Five buttons per row, 48 px each; 7 buttons give 7/5+1 = 2 rows, a height of 96.
			int rows = (button.length / 5)+1;
			return new Dimension(240, rows * 48);
		}

		public void doLayout ()
		{
			for (int i = 0; i < button.length; i++)
			{
				// Index 7 lands at column 2, row 1, that is (96,48).
				button[i].setBounds((i%5)*48, (i/5)*48, 48, 48);
			}
		}

		public void actionPerformed (ActionEvent e)
		{
			String com = e.getActionCommand();
			int i = Integer.parseInt(com);

			selection = nails[i];

			// Callback is the owning IconPanel, which copies this selection and repaints its
			// preview.
			callback.actionPerformed(e);
		}

		// ****** //
		//  Guts  //
		// ****** //

		private JButton button [];
		private Thumbnail nails [], selection;
		private ActionListener callback;
		private final IconChooser parent;
	}
}
