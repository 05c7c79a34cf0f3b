/*
 * Font chooser for annotations: the constructor shows the saved TV.annotationFont, or a plain
 * 12-point fallback, and each SELECTED event saves the chosen font as a name-style-size string.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * TVAnnotationFontSelector
 * 
 * A gui controller in the advanced settings for the annotation font
 */
public class TVAnnotationFontSelector extends FontSettings{
    private static final long serialVersionUID = 1L;
    private Font saveFont;

    public TVAnnotationFontSelector(Dimension preferredSize) {
        super(preferredSize);
        this.setTitle("TV Annotation Font Settings");
        this.setExampleTextFont(NCaseUI.getFont("TV.annotationFont", 
                new Font("ariel", Font.PLAIN, 12)));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        try {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
                saveFont = this.getSaveFont();
                // A null font means there is nothing to save, so the property keeps its old value.
                if (saveFont != null) {
                    String buffered = null;
                    String name = saveFont.getName();
                    String style = null;
                    int s = saveFont.getStyle();
                    if (s == Font.PLAIN)
                        style = "plain";
                    else if (s == Font.BOLD)
                        style = "bold";
                    else if (s == Font.ITALIC)
                        style = "italic";
                    int size = saveFont.getSize();
                    // This is the same dash-separated form that java.awt.Font.decode parses; a
                    // bold 14-point Arial font gives Arial-bold-14.
                    buffered = name + "-" + style + "-" + size;
                    NCaseUI.addProperty("TV.annotationFont", buffered);
                }
            }
        } catch (ArrayIndexOutOfBoundsException ae) {
            ae.printStackTrace();
        }
    }
}
