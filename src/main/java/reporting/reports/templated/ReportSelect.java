/*
 * Pairs a combo box of ReportOption choices with a wrapping text area that previews the chosen
 * option. The constructor puts a blank String at index 0 and selects it, so the panel starts
 * empty. Each later selection runs updatePreview, which either clears the preview or loads the
 * option's text and any multiple-choice extras. Layout is manual under a null layout manager:
 * doLayout stacks the combo over the preview, and getMinimumSize and getPreferredSize report that
 * same stacked size.
 */
package reporting.reports.templated;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import reporting.swing.multiplechoice.MultipleChoiceOption;
import reporting.swing.multiplechoice.MultipleChoiceTextArea;

/**
 * Selection of report options with a preview of the chosen text
 */
public class ReportSelect extends JPanel implements ItemListener
{
    private JComboBox main;

    private MultipleChoiceTextArea preview;

    /**
     * Constructor
     */
    public ReportSelect(ReportOption[] options)
    {
        setBackground(Color.white);
        setLayout(null);

        main = new JComboBox(options);
        // The blank entry is a String rather than a ReportOption, which is how updatePreview
        // recognises that nothing is chosen.
        main.insertItemAt("", 0);
        main.setSelectedIndex(0);
        main.addItemListener(this);
        main.setBackground(getBackground());
        add(main);

        // The previewer
        preview = new MultipleChoiceTextArea("PREVIEW");
        preview.setFont(getFont());
        preview.setLineWrap(true);
        preview.setWrapStyleWord(true);
        add(preview);
        
        // This call is needed because the listener was added after setSelectedIndex(0), so no
        // event fired for the initial blank selection.
        updatePreview();
    }

    /* (non-Javadoc)
     * @see java.awt.Component#setFont(java.awt.Font)
     */
    public void setFont(Font font)
    {
        super.setFont(font);
        // Pushes the font down to both children, so the combo and preview follow the panel's font.
        Component[] components = getComponents();
        for(int i = 0; i < components.length; i++)
        {
            components[i].setFont(font);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.Container#doLayout()
     */
    public void doLayout()
    {
        // Spacing
        Insets insets = getInsets();
        int maxHeight = getHeight() - (insets.top + insets.bottom);
        int maxWidth = getWidth() - (insets.left + insets.right);

        // Main combo box
        Dimension size = main.getMinimumSize();
        // The preview takes all the height left under the combo. A panel of height 200 with insets
        // of 5 top and bottom and a combo minimum height of 24 gives the preview 166, placed at y
        // 29.
        int previewHeight = maxHeight - size.height;
        main.setLocation(insets.left, insets.top);
        main.setSize(size);

        // the preview window
        preview.setLocation(insets.left, insets.top + size.height);
        preview.setSize(maxWidth, previewHeight);

    }

    /**
     * (non-Javadoc)
     * @see java.awt.Component#getMinimumSize()
     */
    public Dimension getMinimumSize()
    {
        Dimension minimumSize = new Dimension();
        Dimension mySize = new Dimension();
        Insets insetsSize = getInsets();

        // Start with the combo box size
        mySize = main.getMinimumSize();
        minimumSize.height = mySize.height;
        minimumSize.width = mySize.width;

        mySize = preview.getPreferredSize();
        minimumSize.height += mySize.height;
        
        // Insets
        minimumSize.height += insetsSize.top + insetsSize.bottom;
        // Width comes from the combo alone plus insets; the preview's preferred width is not
        // counted.
        minimumSize.width += insetsSize.left + insetsSize.right;

        return minimumSize;
    }

    /* (non-Javadoc)
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }

    /**
     * Get the current text state
     */
    public String getText()
    {
        return preview.getText();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent ie)
    {
        // Refresh the preview when an item is selected
        switch(ie.getStateChange())
        {
            // JComboBox also fires DESELECTED for the old item, and only the new selection
            // triggers a refresh.
            case ItemEvent.SELECTED :
                updatePreview();
        }
    }
    
    /** Handles updating the options panel */
    private void updatePreview()
    {
        Object selected = main.getSelectedItem();
    
        if(selected instanceof String)
        {
            preview.clearOptions();
            preview.setText("");
        }
        else
        {
            ReportOption option = (ReportOption) selected;
            MultipleChoiceOption extraOptions[] = option.getExtraOptions();
            // Options with extras go through setTextAndOptions. Others first clear any stale
            // extras left from the previous option, then set plain text.
            if(null != extraOptions && extraOptions.length > 0)
            {
                preview.setTextAndOptions(option.getOptionString(), extraOptions);
            }
            else
            {
                preview.clearOptions();
                preview.setText(option.getOptionString());
            }
        }           
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return this.getText();
    }
}
