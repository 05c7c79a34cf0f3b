/*
 * Displays a segment image scaled to fit the panel and lets the user colour its segments. A left
 * click maps the point back to image pixels, asks the model which segment lies there and sets that
 * segment to the state chosen in the StateSelector. Moving the mouse reports the hovered segment's
 * data to an optional SegmentDataView. Painting and both mouse handlers depend on the scaling
 * factor that doLayout sets, and that factor is 1 until layout runs.
 */
package reporting.swing.diagrams.segment;

import com.jaltetia.client.report.datainput.swing.DataInputJPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SegmentDiagram extends DataInputJPanel implements MouseListener, MouseMotionListener
{
	
	private SegmentModel mModel;
	private StateSelector mSelector;
	private SegmentDataView mDataView;
	
	private String mTitle;
	private int mInSegment = 0;
	
	private double mScalingFactor = 1.0;

    public SegmentDiagram(String title, String imgPath, StateSelector selector, SegmentDataView output)
    {
    	// The model gets the selector's colour range, so segment states are indices into that
    	// selector's colours.
    	this(new SegmentModel(imgPath, selector.getColourRange()), selector);
    	
    	if (null != title) {
    		// A blank title gives no border, but it is still stored and used as the prefix of
    		// getSegmentsData.
    		if (!title.trim().equals(""))
            {
                setBorder(new TitledBorder(title));
            }
    		mTitle = title;
    	}
    	mDataView = output;
    }
	
	public SegmentDiagram(String title, Image img, StateSelector selector, SegmentDataView output)
	{
		this(new SegmentModel(img, selector.getColourRange()), selector);
		
		if (null != title) {
			if (!title.trim().equals(""))
		    {
		        setBorder(new TitledBorder(title));
		    }
			mTitle = title;
		}
		mDataView = output;
	}

	public SegmentDiagram(SegmentModel model, StateSelector selector, SegmentDataView output)
	{
		this(model, selector);
		mDataView = output;
	}

	public SegmentDiagram(SegmentModel model, StateSelector selector)
	{
		this(model);
		mSelector = selector;
	}

	public SegmentDiagram(SegmentModel model)
	{
		mModel = model;
		setLayout(null);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public String getSegmentsData()
	{
		// The result reads "Apex [[Segment: 1 Segment State: 2]]" when the title is Apex and only
		// segment 1 appears, in state 2.
		StringBuffer sb = new StringBuffer();
		
		sb.append(mTitle);
		sb.append(" [");
		sb.append(mModel.getSegmentsData());
		sb.append("]");
		
		return sb.toString();
	}
	
	public void setStateSelector(StateSelector selector)
	{
		mSelector = selector;
	}
	
	public StateSelector getStateSelector()
	{
		return mSelector;
	}
	
	public void setDataView(SegmentDataView view)
	{
		mDataView = view;
	}
	
	/**
	 * The actual painting: uses the model to get the image and paints it at
	 * the correct offset to compensate for the border.
	 * @param g
	 */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// draw image
		Insets insets = getInsets();
		Dimension orgSize = mModel.getOriginalSize();

	    // The model builds a fresh image from the current states on every paint, and that image is
	    // drawn at the scaled size.
	    g.drawImage(mModel.getImage(), insets.left, insets.top, (int)(orgSize.width*mScalingFactor),  (int)(orgSize.height*mScalingFactor), this);
	}
	
	public void doLayout()
	{
	    Dimension orgSize = mModel.getOriginalSize();
	    Dimension useableSize = getUseableSize();
		
		// Taking the smaller of the two ratios keeps the aspect ratio: a 200 by 100 image in a 300
		// by 300 area gets 1.5 and is drawn at 300 by 150.
		double horizontalScalingFactor = (double)useableSize.width / (double)orgSize.width;
		double verticalScalingFactor = (double)useableSize.height / (double)orgSize.height;

	    // retain ratio of original image
	    
		mScalingFactor = Math.min(horizontalScalingFactor, verticalScalingFactor);
	}
	
	private Dimension getUseableSize()
	{
	    Dimension comSize =  getSize();
	    Insets i = getInsets();
	    comSize.width -= (i.left+i.right);
	    comSize.height -= (i.top+i.bottom);
	    return comSize;
	}
	
	public Dimension getMinimumSize()
	{
		Dimension min = mModel.getOriginalSize();
		// Integer division, so a 200 by 100 image gives a minimum of 66 by 33.
		min.width = min.width/3;
		min.height = min.height/3;
		return min;
	}
	
	public Dimension getPreferredSize()
	{
		return mModel.getOriginalSize();
	}
	
	/**
	 * Sets the state of the clicked segment to the state currently
	 * selected by the colour selector
	 * @param event
	 */
	public void mouseClicked(MouseEvent event)
	{
		if (event.getButton() == MouseEvent.BUTTON1) {
			// Removes the insets before dividing by the scale, so the insets stay in panel
			// units.
			Point zoomPos = event.getPoint(); 
	  		// translate by the border insets
	  		Insets i = getInsets();
			// For example, with a left inset of 5, a top inset of 20 and a scale of 1.5, a click
			// at 65,50 becomes 60,30 and then image pixel 40,20.
			zoomPos.translate(-i.left, -i.top);
			if (zoomPos.getX()<0 || zoomPos.getY()<0) return; // the click was inside the border
			int chosenSection = mModel.determineSegment((int)(zoomPos.getX() / mScalingFactor), (int)(zoomPos.getY() / mScalingFactor));
			int segState = mSelector.getSelectedState();
			// A click off every segment gives segment 0, which is never coloured in the image. A
			// selector with nothing chosen gives -1, which setSegmentState rejects. In either case
			// the picture stays the same.
			mModel.setSegmentState(chosenSection, segState);
			repaint();
		}	
	}

	/* 
	 *  (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent event) {
	}

	/* 
	 *  (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent event) {
	}

	/* 
	 *  (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent event) {
	}

	/* 
	 *  (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent event) {
	}

	/* 
	 *  (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Shows the data of the segment under the cursor in the data view
	 * @param event
	 */
	public void mouseMoved(MouseEvent event)
	{
		Point zoomPos = event.getPoint();
		// translate by the border insets
		Insets i = getInsets();
		zoomPos.translate(-i.left, -i.top);
		if (zoomPos.getX()<0 || zoomPos.getY()<0) return; // the cursor is inside the border
		int chosenSection = mModel.determineSegment((int)(zoomPos.getX() / mScalingFactor), (int)(zoomPos.getY() / mScalingFactor));
		// Only a new nonzero segment updates the view, so moving within one segment or over the
		// background leaves the last text shown. mInSegment is updated even when there is no data
		// view.
		if (chosenSection>0 && chosenSection!=mInSegment) {
			mInSegment = chosenSection;
			if (null != mDataView) {
				mDataView.setData(mModel.getSegmentData(chosenSection));
			}
		}
		return;
	}


	public static void main(String [] args) 
	{
		
		JFrame window = new JFrame("ImageDataDiagramReportSection Test");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel pane = (JPanel)window.getContentPane();
		
		// GridLayout ignores the column count when the row count is nonzero, so the three
		// components end up side by side in three columns.
		pane.setLayout(new GridLayout(1,2));
		
		Color [] colors = {Color.white, Color.red, Color.orange, Color.yellow, Color.green, Color.blue};
		String [] names = {"n/a", "Normal", "Prob Normal", "Equivocal", "Prob Abnormal", "Severe Abnormal"};
		SegmentColourPanel colourPanel = new SegmentColourPanel(colors, names);
		pane.add(colourPanel);
		
		SegmentDataView view = new SegmentDataView();
		pane.add(view);
		
		// The model looks for this path on disk first, and if no file exists there it looks inside
		// the jar that holds SegmentModel.
		pane.add(new SegmentDiagram(new SegmentModel("images/proper_segment_image.gif", colourPanel.getColourRange()), colourPanel, view));
		
		window.pack();
		window.setVisible(true);
	}
}
