package com.jaltetia.client.report.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

/**
 * Scrolling form section that lays its fields out in one or more columns inside a viewport, with a
 * vertical scrollbar on the right. Every entry from getComponentsToDisplay must be a JLabel whose
 * getLabelFor() is a JComponent, because layout, sizing and toString all cast that way.
 */
public class AutomaticScrollReportSection extends DataInputReportSection 
													implements 	AdjustmentListener,
																SwingConstants
{
	private JPanel mViewPort;
	private JScrollBar mBar;
	/**
	 * Current scrollbar value, subtracted from the top inset in doLayout so the columns move up as
	 * the bar moves down.
	 */
	private int mYoffset = 0;
	/**
	 * These widths only grow as components are added; removing a component never lowers them.
	 */
	private int mMaxLabelWidth = 0;
	private int mMaxComponentWidth = 0;
	private final int mMinVerticalSpace = 10;
	private final int mMaxVerticalSpace = 30;
	private final int mMinHorizontalSpace = 10;
	private final int mMaxHorizontalSpace = 30;
	private int mCols = 1;
	private int mAlign = SwingConstants.LEFT;

	public AutomaticScrollReportSection ()
	{
		// The layout is null because doLayout places every child by hand.
		super();
		
		// Set the layout
		super.setLayout (null);
		
		// Add the viewport
		mViewPort = new JPanel ();
		mViewPort.setLayout (null);
		// Calls super.addImpl directly because the overridden addImpl would put the viewport
		// inside itself.
		super.addImpl (mViewPort, null, -1);
		
		// Add the scrollbar
		mBar = new JScrollBar (JScrollBar.VERTICAL);
		mBar.addAdjustmentListener (this);
		// Added the same way so the bar sits beside the viewport, not inside it.
		super.addImpl (mBar, null, -1);
	}
	/**
	 * Sets the component alightment within each column area.
	 * This can either be, SwingConstants.LEFT, SwingConstants.CENTER or SwingConstants.RIGHT
	 * @param alignment The alignment type
	 */
	public void setComponentAlightment (int alignment)
	{
		// Values other than LEFT, CENTER or RIGHT are ignored and keep the current alignment.
		switch (alignment) {
			case SwingConstants.CENTER:
			case SwingConstants.LEFT:
			case SwingConstants.RIGHT:
				mAlign = alignment;
				repaint ();
				break;
				
			default:
				break;
		}
	}
	/**
	 * Returns the component alignment
	 * @return The component alignment
	 */
	public int getComponentAlightment ()
	{
		return mAlign;
	}
	
	/**
	 * Every child added through the public add methods goes into the viewport, after it updates
	 * the widest label or component width.
	 */
	protected void addImpl (Component component, Object constraints, int index)
	{
		calculateMaximumWidths (component);
		mViewPort.add (component, constraints, index);
	}
	private void calculateMaximumWidths (Component component)
	{
		// Get the maximum label width
		if (component instanceof JLabel) {
			JLabel label = (JLabel)component;
			if (null != label.getLabelFor()) {
				if (label.getPreferredSize().width > mMaxLabelWidth) {
					mMaxLabelWidth = label.getPreferredSize().width;
					return;
				}
			}
		}
		
		// Get the maximum component width
		if (component.getPreferredSize().width > mMaxComponentWidth) {
			mMaxComponentWidth = component.getPreferredSize().width;
		}
	}

	public void doLayout ()
	{
		// Calculate the size of the components
		Insets insets = getInsets ();
		final int height = getHeight() - (insets.top + insets.bottom); 
		final int scrollBarX = 
			getWidth() - (insets.left + insets.right) - mBar.getMinimumSize().width;
		Vector components = getComponentsToDisplay ();

		// Setup the scrollbar
		mBar.setLocation (scrollBarX, insets.top);
		mBar.setSize (mBar.getMinimumSize().width, height);
		
		// Setup the viewport
		final int viewPortWidth = scrollBarX - insets.right;
		mViewPort.setLocation (insets.left, insets.top);
		mViewPort.setSize (viewPortWidth, height);
		
		// Get the column contents
		int maxColHeight = 0;
		// Splits the display list into mCols consecutive sublists. With more than one column, each
		// column gets size/mCols plus the remainder. For example, 7 entries in 2 columns gives 4
		// per column: 0..4 and 4..7. The start and end are clamped so subList never runs past the
		// end.
		List[] cols = new List[mCols];
		for (int i=0; i<mCols; ++i) {
			int widthPerCol = components.size() / mCols;
			if (mCols > 1) {
				widthPerCol += components.size() % mCols;
			}
			
			// Get the sub list of components for each column
			int startLoc = (widthPerCol * i);
			if (startLoc > components.size()) {
				startLoc = components.size();
			}
			int endLoc = startLoc + widthPerCol;
			if (endLoc >= components.size()) {
				endLoc = components.size();
			}
			cols[i] = components.subList (startLoc, endLoc);
		}
		
		// Layout the columns
		for (int i=0; i<mCols; ++i) {
			// A new Insets for each column, shifted up by the scroll offset and right by the
			// column index times the column width.
			final Insets PADDING = new Insets (insets.top - mYoffset, insets.left, insets.bottom, insets.right);
			int widthPerCol = viewPortWidth / mCols;
			PADDING.left += (widthPerCol * i);
			int newMaxColHeight = layoutColumn (PADDING, widthPerCol, cols[i]);
			maxColHeight = Math.max (maxColHeight, newMaxColHeight);
		}
		
		// Update the scroll bar
		mBar.setMaximum (maxColHeight);
		mBar.setVisibleAmount (height);
	}
	/**
	 * Places each label and then its labelled component below it in one column, with
	 * mMinVerticalSpace between rows. Returns the column height in pixels.
	 */
	private int layoutColumn (
		Insets insets, 
		int widthPerCol, 
		List components)
	{
		int verticalSpace = 0;
		int horizontalSpace = mMinHorizontalSpace;
		// Spare width beyond the widest label or component. Half of it is added to the side
		// margin. For example, a 300 column with a widest item of 200 gives a margin of 10 + 50 =
		// 60.
		int spacing = widthPerCol - Math.max (mMaxLabelWidth, mMaxComponentWidth);
			
		// Sort out horizontal space
		if (spacing > 0) {
			horizontalSpace += spacing / 2;
		}

		int yPos = mMinVerticalSpace;
		for (int i=0; i<components.size(); ++i) {
			JLabel label = (JLabel)components.get(i);
			final int LABEL_Y = yPos + insets.top;
			Dimension labelSize = label.getPreferredSize();
			// When items are wider than the column, they are narrowed to fit inside the two
			// margins.
			if (spacing < 0) {
				labelSize.width = Math.min (widthPerCol - (2 * horizontalSpace), labelSize.width);
			}
			int LABEL_X = horizontalSpace + insets.left;
			switch (mAlign) {
				case SwingConstants.CENTER:
					// Centred in the width between the margins. For example, column 300, margin
					// 60, label 100: (180 - 100) / 2 + 60 = 100.
					LABEL_X = (((widthPerCol - 2 * horizontalSpace) - labelSize.width) / 2) + horizontalSpace + insets.left;
					break;
					
				case SwingConstants.RIGHT:
					LABEL_X = (widthPerCol - 2 * horizontalSpace) - labelSize.width + horizontalSpace + insets.left;
					break;
					
				case SwingConstants.LEFT:
				default:				
					// Nothing to do for default
					break;
					
			}
			label.setLocation (LABEL_X, LABEL_Y);
			label.setSize (labelSize);
			yPos += labelSize.height + mMinVerticalSpace;
			
			JComponent comp = (JComponent)label.getLabelFor();
			final int COMP_Y = yPos + insets.top;
			Dimension compSize = comp.getPreferredSize();
			if (spacing < 0) {
				compSize.width = Math.min (widthPerCol - (2 * horizontalSpace), compSize.width);
			}
			int COMP_X = horizontalSpace + insets.left;
			switch (mAlign) {
				case SwingConstants.CENTER:
					COMP_X = (((widthPerCol - 2 * horizontalSpace) - compSize.width) / 2) + horizontalSpace + insets.left;
					break;
					
				case SwingConstants.RIGHT:
					COMP_X = (widthPerCol - 2 * horizontalSpace) - compSize.width + horizontalSpace+ insets.left;
					break;
					
				case SwingConstants.LEFT:
				default:				
					// Nothing to do for default
					break;
					
			}
			comp.setLocation (COMP_X, COMP_Y);
			comp.setSize (compSize);
			yPos += compSize.height + mMinVerticalSpace;
		}
		
		return yPos;
	}
	/**
	 * @see java.awt.Component#toString()
	 */
	public String toString () 
	{
		StringBuffer buffer = new StringBuffer ();
		Vector components = getComponentsToDisplay ();
		for (int i=0; i<components.size(); ++i) {
			
			// Append the name of the field
			JLabel label = (JLabel)components.get(i);
			buffer.append (label.getText());
			
			// Append the value of the field
			buffer.append (":   ");
			Component comp = label.getLabelFor();
			buffer.append (getValue (comp.getName()));
			buffer.append ("\n");
		}
		
		// Return the string
		return new String (buffer);
	}

	/**
	 * Returns the number of columns
	 * @return The number of columns
	 */
	public int getCols ()
	{
		return mCols;
	}
	/**
	 * Sets the number of columns, the default is 1
	 * @param cols The number of columns
	 */
	public void setCols (int cols)
	{
		mCols = cols;
	}
	/**
	 * @see java.awt.Component#getPreferredSize()
	 */
	public Dimension getPreferredSize ()
	{
		Dimension size = new Dimension ();
		
		// Add the maximum width
		size.width = Math.max (mMaxComponentWidth, mMaxLabelWidth);
		
		// Calculate the height
		Vector components = getComponentsToDisplay ();
		for (int i=0; i<components.size(); ++i) {
			JLabel label = (JLabel)components.get(i);
			JComponent comp = (JComponent)(label.getLabelFor());
			size.height += mMaxVerticalSpace 
						+ label.getPreferredSize().height 
						+ mMaxVerticalSpace 
						+ comp.getPreferredSize().height;
		}
		size.width += (2 * mMaxHorizontalSpace);
		
		// Add on the size of the insets
		Insets insets = getInsets ();
		size.width += (insets.left + insets.right);
		size.height += (insets.top + insets.bottom);
		
		// Return the size
		size.width *= mCols;
		size.height /= mCols;
		return size;
	}
	/**
	 * @see java.awt.Component#getMinimumSize()
	 */
	public Dimension getMinimumSize ()
	{
		Dimension size = new Dimension ();
		
		// Add the maximum width
		Vector components = getComponentsToDisplay ();
		for (int i=0; i<components.size(); ++i) {
			JLabel label = (JLabel)components.get(i);
			JComponent comp = (JComponent)(label.getLabelFor());
			size.width = Math.max (size.width, label.getMinimumSize().width);
			size.width = Math.max (size.width, comp.getMinimumSize().width);
			size.height += mMinVerticalSpace 
						+ label.getMinimumSize().height 
						+ mMinVerticalSpace 
						+ comp.getMinimumSize().height;
		}
		size.width += (2 * mMinHorizontalSpace);
		
		// Add on the size of the insets
		Insets insets = getInsets ();
		size.width += (insets.left + insets.right);
		size.height += (insets.top + insets.bottom);
		
		// Return the size
		size.width *= mCols;
		size.height /= mCols;
		return size;
	}
	/**
	 * @see java.awt.event.AdjustmentListener#adjustmentValueChanged(java.awt.event.AdjustmentEvent)
	 */
	public void adjustmentValueChanged (AdjustmentEvent event)
	{
		// The new bar value takes effect on the next layout, which revalidate requests.
		mYoffset = event.getValue ();
		revalidate ();
	}
}
