/*
 * Shows a vertical list of colour swatches with titles and lets the user pick one by clicking, so
 * it can serve as the state selector for segment diagrams. The constructor sizes a one-column grid
 * from the shorter of the colour and title arrays. rebuildTiles then makes one ColourTile per
 * entry and registers the panel as each tile's mouse listener. A click moves the single selection
 * and records the tile's index, which getSelectedState returns. getColourRange gives the colours
 * in the same tile order, so a state index picks its own colour.
 */
package reporting.swing.diagrams.segment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class SegmentColourPanel extends JPanel implements StateSelector, MouseListener
{
	
	private Color [] mColours;
	private String [] mTitles;
	private ColourTile [] mTiles;
	
	private int mTileCount = 0;
	/**
	 * Index of the selected tile; it is -1 until the first click, so callers get -1 while nothing
	 * has been chosen.
	 */
	private int mSelectedTile = -1;
	
	public SegmentColourPanel(Color [] colours, String [] titles)
	{
		mColours = colours;
		mTitles = titles;
		
		// Entries beyond the shorter array are ignored; for example, six colours and five titles
		// give five tiles.
		mTileCount = Math.min(mColours.length, mTitles.length);
		
		GridLayout gridLayout = new GridLayout(mTileCount, 1);
		gridLayout.setVgap(5);
		setLayout(gridLayout);
		
		rebuildTiles();
	}
		
	private void rebuildTiles()
	{
		removeAll();
		
		ColourTile auxColourTile;
		mTiles = new ColourTile[mTileCount];
		
		for ( int index = 0; index < mTileCount; index++ )
		{
			auxColourTile = new ColourTile(this, mColours[index], mTitles[index]);
			auxColourTile.addMouseListener(this);
			mTiles[index] = auxColourTile;
			add(auxColourTile);
		}
	}
	
	/**
	 * The tile count stays the one set in the constructor, so the new array must hold at least
	 * that many entries; the rebuilt tiles all start unselected.
	 */
	public void setColours(Color [] colours)
	{
		mColours = colours;
		rebuildTiles();
	}
	
	public void setTitles(String [] titles)
	{
		mTitles = titles;
		rebuildTiles();
	}
	
	/* 
	 *  (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent event) {
		// change state
		ColourTile auxColourTile = (ColourTile)event.getSource(); 
		// Clicking the tile that is already selected changes nothing, so a click never clears the
		// selection.
		if (!auxColourTile.isSelected()){
			if (mSelectedTile >= 0) mTiles[mSelectedTile].setSelected(false);
			auxColourTile.setSelected(true);
			
			// The index is found by an identity search; clicking the third tile, for example, sets
			// the selection to 2.
			for (int index = 0; index < mTileCount; index++ ){
				if (mTiles[index] == auxColourTile) mSelectedTile = index;
			}
		}
	}

	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}
	public void mousePressed(MouseEvent event) {}
	public void mouseReleased(MouseEvent event) {}
	
	/* 
	 *  (non-Javadoc)
	 * @see reporting.swing.diagrams.segment.StateSelector#getSelectedState()
	 */
	public int getSelectedState() 
	{
		return mSelectedTile;
	}

	/* 
	 *  (non-Javadoc)
	 * @see reporting.swing.diagrams.segment.StateSelector#getColourRange()
	 */
	public int[] getColourRange() 
	{
		// Entry i is the RGB value of tile i's colour, including alpha, so state i maps straight
		// to colour i.
		int [] colourRange = new int[mTileCount];
		
		for (int index = 0; index < mTileCount; index++ ) {
			colourRange[index] = mColours[index].getRGB();
		}
		return colourRange;
	}
	
	private static class ColourTile extends JPanel
	{
	    private JLabel mLabel;
	    /**
	     * The tile is a small coloured panel.
	     */
	    private JPanel mTile;

		/**
		 * When this is true, the tile is drawn with a border.
		 */
		private boolean mSelected = false;
		
		/**
		 * Builds a tile showing a colour swatch followed by the given title.
		 */
		ColourTile (SegmentColourPanel owner, Color col, String title) 
		{
	        mLabel = new JLabel(title);
	        mTile = new JPanel();
            FontMetrics fm = mLabel.getFontMetrics(mLabel.getFont());
            // The swatch is as wide as "mm" and as tall as one text line in the label's font, for
            // example 20 by 16 pixels when "mm" measures 20.
            mTile.setSize(fm.stringWidth(("mm")), fm.getHeight());
	        setColour(col);
	        setLayout(null);
	        add(mTile);
	        add(mLabel);
			setSelected(false);
		}
		
		void setSelected(boolean select)
		{
			mSelected = select;
			if (mSelected) {
			    setBorder(new LineBorder(Color.blue));
			} else {
			    setBorder(null);
			}
		}
		
		boolean isSelected()
		{
			return mSelected;
		}

	    void setTitle(String title)
	    {
	        mLabel.setText(title);
	    }

	    void setColour(Color col)
	    {
	        mTile.setBackground(col);
	    }

	    /* 
	     *  (non-Javadoc)
	     * @see java.awt.Component#getMinimumSize()
	     */
	    public Dimension getMinimumSize()
	    {
	        FontMetrics fm = mLabel.getFontMetrics(mLabel.getFont());
	        
	        Dimension pref = mLabel.getPreferredSize();
	        Dimension tileSize = new Dimension(fm.stringWidth(("mm")), fm.getHeight());
	        // Leaves room for the swatch plus a further "mm" width; with "mm" at 20 pixels, a
	        // 60-pixel label asks for a width of 100.
	        pref.width += (tileSize.width + fm.stringWidth(("mm")));
	        return pref;
	    }

	    /* 
	     *  (non-Javadoc)
	     * @see java.awt.Component#getPreferredSize()
	     */
	    public Dimension getPreferredSize()
	    {
	        return getMinimumSize();
	    }

	    /* 
	     *  (non-Javadoc)
	     * @see java.awt.Container#doLayout()
	     */
	    public void doLayout()
	    {
	        Insets i = getInsets();
	        // Centres the label's height inside the insets, and the swatch uses the same offset so
	        // both share one top edge.
	        int vOff = (getHeight()-(i.top+i.bottom)-mLabel.getPreferredSize().height)/2;
	        mTile.setLocation(i.left, i.top+vOff);
	        mLabel.setSize(mLabel.getPreferredSize());
            // The label starts one and a half swatch widths from the left inset, leaving half a
            // swatch of space; a 20-pixel swatch puts it at x = 30.
            mLabel.setLocation((int)((mTile.getWidth()*1.5))+i.left, i.top+vOff);
	    }
	}
	
	
	public static void main(String [] args) 
	{
		
		JFrame window = new JFrame("ImageDataDiagramReportSection Test");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel pane = (JPanel)window.getContentPane();
		
		Color [] colors = {Color.white, Color.red, Color.orange, Color.yellow, Color.green, Color.blue};
		String [] names = {"n/a", "Normal", "Prob Normal", "Equivocal", "Prob Abnormal", "Severe Abnormal"};
		SegmentColourPanel colourPanel = new SegmentColourPanel(colors, names);
		pane.add(colourPanel);
		
		window.pack();
		window.setVisible(true);
	}
}
