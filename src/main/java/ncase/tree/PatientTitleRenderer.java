package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * Renders a patient node title, with an optional thumbnail icon on its left.
 */
public class PatientTitleRenderer extends JPanel
{
    private PatientTitleBar title;
    
    private TitleIcon icon;
    private boolean iconsEnabled;
    private int iconWidth = 0;
    private int iconHeight = 0;
        
    public PatientTitleRenderer() {
        title = new PatientTitleBar();
        // Sizes come from UI settings; a missing or non-positive value falls back to 24 pixels, so
        // the icon never gets zero or negative width.
        iconWidth = NCaseUI.getInteger("PatientTree.thumbnailWidth");
        
        if (iconWidth <= 0)
            iconWidth = 24;

        iconHeight = NCaseUI.getInteger("PatientTree.thumbnailHeight");
        
        if (iconHeight <= 0)
            iconHeight = 24;
        
        // With no layout manager, children keep the bounds set in doLayout; resizing therefore
        // depends on doLayout being called again.
        setLayout(null);        // children are positioned in doLayout
        setOpaque(false);
        // The background is set even though the panel is non-opaque, so it is not painted by
        // default and only matters to code that reads it.
        setBackground(NCaseUI.getColor("PatientTree.selectedColor", Color.lightGray));
        // Runs after the sizes are set, because a created icon takes iconWidth from its
        // constructor.
        setIconsEnabled(NCaseUI.getBoolean("PatientTree.showThumbnails", true));

        add(title);
    }
    
    public void doLayout() {
        int offset = 0;
        Dimension size = getSize();
        
        // A null icon means thumbnails are off, and the title then starts at x = 0.
        if (icon != null) {
            icon.setBounds(0, 0, iconWidth, size.height);
            offset += iconWidth;
        }
        
        // the title fills the remaining width to the right of the icon
        title.setBounds(offset, 0, size.width - offset, size.height);
    }

    public void setUnitWidth(int unitWidth) {
        title.setUnitWidth(unitWidth);
    }

    public void addColumnChangeListener (ColumnChangeListener listener) {
        title.addColumnChangeListener(listener);
    }

    public void removeColumnChangeListener (ColumnChangeListener listener) {
        title.removeColumnChangeListener(listener);
    }
    
    public void setTitleModel (QueryListModel model) {
        title.setTitleModel(model);
    }
    
    public QueryListModel getTitleModel()
    {
        return title.getTitleModel();
    }

    /**
     * Update the column model for use by the UI   
     */
    public void updateColumnModel() {
        title.updateColumnModel();
    }

    /**
     * Update the column model ready for use by the UI   
     * @param init True to perform a full initialisation   
     */
    public void updateColumnModel(boolean init) {
        title.updateColumnModel(init);
    }
    
    /**
     * Set thumbnails to be enabled or disabled
     */
    public void setIconsEnabled(boolean enabled)
    {
        iconsEnabled = enabled;
        
        if (iconsEnabled) {
            if (icon == null) {
                // The title is passed in so the icon can borrow its preferred height; it must
                // exist before this call.
                icon = new TitleIcon(this, title, iconWidth);
                icon.setOpaque(false);
                icon.setForeground(getForeground());
                
                add(icon);
            }
        }
        else {
            if (icon != null) {
                // Nulling the field lets doLayout and later calls see that thumbnails are off; a
                // later enable builds a new icon.
                remove(icon);
                icon = null;
            }
        }
    }
    
    public void setTypeIconsVisible(boolean v) {
        title.setTypeIconsVisible(v);
    }
    
    public void setBorderStyle(int style) {
        title.setBorderStyle(style);
    }

    public Dimension getPreferredSize() {
        // The width grows on top of the title's size; with a 200-pixel title and 24-pixel icon
        // this reports 224.
        Dimension size = title.getPreferredSize();
        
        if (iconsEnabled)
            size.width += iconWidth;
            
        return size;
    }
    
    public void setFont(Font font) {
        // Guards the call from the JPanel constructor, which can set the font before the title
        // field exists.
        if (title != null)
            title.setFont(font);
    }
    
    public Rectangle getFieldBounds(int column) {
        // The column bounds are relative to the title, so the title's x and y are added; with the
        // icon at 24 and a column at x = 10 the result x is 34.
        if (title == null)
            return null;
    
        // bounds of the title
        Rectangle titleBounds = title.getBounds();        
        
        // relative bounds of the column
        Rectangle colBounds = title.getColumnHeaderBounds(column);
        
        // put the column bounds into the title context
        return new Rectangle(titleBounds.x + colBounds.x, titleBounds.y + colBounds.y, colBounds.width, colBounds.height);
    }
        
    /**
     * This is the thumbnail component which is displayed on the left side of the patient node, 
     * when thumbnails are switched "on".  
     */    
    private static class TitleIcon extends JPanel
    {
        private JComponent iconBeforeThis;
	      private int width;
	      private int gap;
	  
	      final private PatientTitleRenderer owner;
	  
	      /** Constructor */
	      public TitleIcon(PatientTitleRenderer owner, JComponent ibt, int width) {
	          this.owner = owner;
	
	          iconBeforeThis = ibt;
	          this.width = width;
			 
	          // No fallback applies here, so a missing setting leaves whatever value the lookup
	          // returns as the gap.
	          gap = NCaseUI.getInteger("PatientTree.thumbnailHGap");
	        }
	  
	      /** Provide preferred size */
	      public Dimension getPreferredSize() {
	          // Height follows the title's preferred height while the width stays fixed at the
	          // thumbnail width.
	          Dimension d = iconBeforeThis.getPreferredSize();
	          d.width = width;
	          return (new Dimension(d));
	        }
	  
	      /** Paint */
	      public void paint(Graphics g) {
            Dimension size = getSize();

            g.setColor(getForeground());
            // Draws a 3-pixel bar centred vertically, inset by the gap at both ends; a gap over
            // half the width gives a negative width and nothing is drawn.
            g.fillRect(gap, (size.height / 2) - 1, size.width - gap*2, 3);
	      }
    }
}
