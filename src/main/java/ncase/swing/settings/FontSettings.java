package ncase.swing.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The FontSettings extends WidgetPaneLoader with combo boxes for the name,
 * style and size of a font, and an example text in the chosen font.
 * Subclasses store getSaveFont() when a selection is made.
 */
public class FontSettings extends WidgetPaneLoader implements ItemListener {

    private static final long serialVersionUID = 1L;
    private static final String[] STYLES = { "plain", "bold", "italic" };
    private static final String[] SIZES = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "32", "36" };
    private JLabel lblExample;
    private JComboBox cboName, cboStyle, cboSize;

    public FontSettings(Dimension preferredSize){
        super(preferredSize);
        this.setTitle("Font Settings");
        initialise();
        setFurniture();
        addFurniture();
    }

    private void initialise(){
        lblExample = new JLabel("The quick brown fox jumps over the lazy dog");
        // Lists only the font families installed on this machine, so a stored family missing here
        // cannot be selected.
        cboName = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        cboStyle = new JComboBox(STYLES);
        cboSize = new JComboBox(SIZES);
    }

    private void setFurniture(){
        cboName.setBackground(Color.white);
        cboStyle.setBackground(Color.white);
        cboSize.setBackground(Color.white);
        // Sizes not in the list may be typed in.
        cboSize.setEditable(true);
        cboName.addItemListener(this);
        cboStyle.addItemListener(this);
        cboSize.addItemListener(this);
    }

    private void addFurniture(){
        this.add(cboName);
        this.add(cboStyle);
        this.add(cboSize);
        this.add(lblExample);
    }

    public void doLayout(){
        super.doLayout();
        int LEFT_MARGIN = 4;      // px
        int TOP         = 60;     // px

        Dimension d = cboName.getPreferredSize();
        // The name box is capped at 200 px. The style and size boxes follow it with 4 px gaps, all
        // on one row at y 60.
        cboName.setBounds(LEFT_MARGIN, TOP, Math.min(d.width, 200), d.height);
        int x = LEFT_MARGIN + cboName.getWidth() + 4;
        cboStyle.setBounds(x, TOP, cboStyle.getPreferredSize().width, d.height);
        x += cboStyle.getWidth() + 4;
        cboSize.setBounds(x, TOP, 60, d.height);
        // The example spans the width less both margins, 20 px below the boxes, and is at least 20
        // px high.
        lblExample.setBounds(LEFT_MARGIN, TOP + d.height + 20, getSize().width - 2 * LEFT_MARGIN,
            Math.max(lblExample.getPreferredSize().height, 20));
    }

    /**
     * Shows the example text in a font and selects its name, style and size.
     */
    public void setExampleTextFont(Font font){
        lblExample.setFont(font);
        cboName.setSelectedItem(font.getFamily());
        // The style index doubles as the Font style constant (0 plain, 1 bold, 2 italic), which
        // getSaveFont relies on. A bold italic font shows as bold.
        cboStyle.setSelectedIndex(font.isBold() ? 1 : font.isItalic() ? 2 : 0);
        // A size not in SIZES still shows, because the box is editable.
        cboSize.setSelectedItem(String.valueOf(font.getSize()));
    }

    /**
     * Returns the font chosen, or null while the size is not a number.
     */
    public Font getSaveFont(){
        try {
            // Typed sizes are trimmed, so " 14 " parses as 14.
            int size = Integer.parseInt(String.valueOf(cboSize.getSelectedItem()).trim());
            return new Font((String)cboName.getSelectedItem(), cboStyle.getSelectedIndex(), size);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Shows the example text in the font chosen.
     */
    public void itemStateChanged(ItemEvent ie){
        Font font = getSaveFont();
        // A DESELECTED event or an unparsable size leaves the example as it is.
        if (font != null && ie.getStateChange() == ItemEvent.SELECTED) lblExample.setFont(font);
    }
}
