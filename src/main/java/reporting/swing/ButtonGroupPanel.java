package reporting.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;

/**
* A JPanel that holds a ButtonGroup and passes the ButtonGroup API through
* to it.<p>
*
* This class also provides a standard layout mechanism, placing the buttons
* in rows of mCols buttons each.
*/

public class ButtonGroupPanel extends JPanel {

	/* fields */
	private ButtonGroup mGroup;
	private int mCols = 2;
	private int mRows = -1;



	/* constructors */
	public ButtonGroupPanel()
	{
		// Buttons must be added through add(AbstractButton) so the group and the panel's children
		// stay in step.
		mGroup = new ButtonGroup();
	}


	public ButtonGroup getButtonGroup()
	{
		return mGroup;
	}


	/** This method is called by buttons being added or removed */
	private void update()
	{
		// One row per button; doLayout ignores this grid and places buttons itself while mCols >
		// 0.
		GridLayout grid = new GridLayout(mGroup.getButtonCount(),1);
		grid.setVgap(0);
		setLayout(grid);
	}


	public void doLayout()
	{
		int width = getWidth();
		int height = getHeight();

		// 2 cols of on/off buttons by default
		if (mCols > 0)
		{
			// do columns first
			int x,y;
			x=0;
			y=0;

			// Buttons sit in group order, mCols to a row, each at its own preferred size; the
			// panel's width and height are not used to wrap or clip.
			Enumeration elements = mGroup.getElements();
			while (elements.hasMoreElements())
			{
				// fit together rows of buttons
				x=0;
				int rowHeight=0;
				for (int i=1; i<=mCols; i++)
					if (elements.hasMoreElements())
					{
						AbstractButton b = (AbstractButton)elements.nextElement();

						rowHeight = Math.max(rowHeight,
							b.getPreferredSize().height);
						b.setLocation(x,y);
						b.setSize(b.getPreferredSize());
						x += b.getPreferredSize().width;
					}
				// A row is as tall as its tallest button, so 2 buttons of heights 20 and 24
				// advance y by 24.
				y += rowHeight;
			}
		}
	}


	public Dimension getPreferredSize()
	{
		Dimension d = new Dimension();
		if (mCols > 0)
		{
			// do columns first
			int width,height;

			width=0;
			height=0;

			Enumeration elements = mGroup.getElements();
			while (elements.hasMoreElements())
			{
				// fit together controls in same row
				int myWidth = 0;
				int rowHeight=0;
				for (int i=1; i<=mCols; i++)
					if (elements.hasMoreElements())
					{
						AbstractButton b = (AbstractButton)elements.nextElement();

						myWidth += b.getPreferredSize().width;
						rowHeight = Math.max(rowHeight,
							b.getPreferredSize().height);
						
					}
				// Width is the widest row and height the sum of row heights, e.g. rows of 60+40
				// and 80 wide give width 100.
				width = Math.max(width,myWidth);
				height += rowHeight;
			}

			d = new Dimension(width,height);
		}
		else {
			// With mCols of 0 or less there is no preferred size and null is returned.
			return null;
		}

		return d;
	}

	
	public Dimension getMinimumSize()
	{
		// The panel cannot shrink below the space its button rows need.
		return getPreferredSize();
	}


	/** Return the text of the selected element */
	public String toString()
	{
		ButtonModel selected = mGroup.getSelection();
		if (null == selected)
			return "null selected";
		else return selected.getActionCommand();
	}


	
	// delegate the add/remove functions to the buttongroup
	void add(AbstractButton button)
	{
		mGroup.add(button);
		// Calls the superclass addImpl directly, since this class's addImpl would route back here
		// and recurse.
		super.addImpl((Component)button,null,-1);

		update();
	}


	protected void addImpl(Component c, Object constraints, int index)
	{
		if (c instanceof AbstractButton)
		{
			this.add((AbstractButton)c);
		}
		else {
			// Any non-button would be laid out by no one and would sit outside the group.
			throw new UnsupportedOperationException("Cannot add arbritrary "
				+"components to this container. Use public void add(AbstractButton)"
				+" instead.");
		}
	}


	void remove(AbstractButton b)
	{
		mGroup.remove(b);
		// The button leaves both the group and the panel, then the grid is rebuilt.
		super.remove((Component)b);

		update();
	}

	public Enumeration getElements()
	{
		return mGroup.getElements();
	}


	public ButtonModel getSelection()
	{
		return mGroup.getSelection();
	}


	void setSelected(ButtonModel m, boolean b)
	{
		mGroup.setSelected(m,b);
	}


	boolean isSelected(ButtonModel m)
	{
		return mGroup.isSelected(m);
	}


	int getButtonCount()
	{
		return mGroup.getButtonCount();
	}


}
