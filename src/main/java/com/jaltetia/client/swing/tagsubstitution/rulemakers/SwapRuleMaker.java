/*
 * Builds a panel where the user picks the second tag to swap with an already selected one, and
 * reports that tag's DICOM name as the rule value. The constructor creates two instruction labels
 * and a sub-panel holding a TagChooser plus name and description labels, and registers itself as
 * the chooser's item listener. Each chooser change rewrites the name and description labels
 * through itemStateChanged. Children are placed by hand in doLayout, because both this panel and
 * the sub-panel use a null layout.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.TagChooser;
import com.jaltetia.client.swing.tagsubstitution.rules.SwapSubstitutionRule;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

public class SwapRuleMaker
    extends AbstractRuleMaker implements ItemListener
{
    private JPanel bottom;
    private JLabel instruction;
    private JLabel swapLabel;
    private TagChooser tag2;
    private JLabel tag2Name;
    private JLabel tag2Description;

    public SwapRuleMaker(String tagValue)
    {
        init(tagValue);
    }

    private void init(String tagValue)
    {
        instruction = new JLabel
                (NCaseUI.getTranslation("Swap the values of two tags"));
        instruction.setHorizontalAlignment(SwingConstants.CENTER);
        add(instruction);

        swapLabel = new JLabel
                (NCaseUI.getTranslation("Swap selected tag with"));
        swapLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(swapLabel);

        bottom = new JPanel();
        bottom.setLayout(null);
        add(bottom);
        // Placeholder text only; itemStateChanged(null) at the end of init replaces it before the
        // panel is shown.
        tag2Name = new JLabel("Selected tag is [0x####][0x####] Type=##");
        tag2Name.setHorizontalAlignment(SwingConstants.LEADING);
        bottom.add(tag2Name);
        tag2Description = new JLabel("");
        tag2Description.setHorizontalAlignment(SwingConstants.LEADING);
        bottom.add(tag2Description);

        tag2 = new TagChooser();
        tag2.addItemListener(this);
        // Only a non-null, non-empty value preselects a tag; otherwise the chooser keeps its own
        // initial selection.
        if (null != tagValue && !tagValue.equals(""))
            tag2.setSelectedTag(tagValue);
        bottom.add(tag2);

        setLayout(null);
        // itemStateChanged never reads its event, so passing null is allowed; this fills the
        // labels for the starting selection.
        itemStateChanged(null);
    }

    public SwapRuleMaker(SwapSubstitutionRule rule)
    {
        // Editing an existing rule preselects the chooser with the tag stored in that rule.
        this(rule.getValue());
    }

    /**
     * Stacks the two labels at full width minus margins and gives the sub-panel the remaining
     * height. For a 200-pixel-high panel with 16-pixel labels, instruction sits at y=8, swapLabel
     * at y=32, and bottom starts at y=50 with height 200-50-8-10-8=124.
     */
    public void doLayout()
    {
        final int LEFT_MARGIN = 8;
        final int TOP_MARGIN = 8;
        final int RIGHT_MARGIN = LEFT_MARGIN;
        final int BOTTOM_MARGIN = LEFT_MARGIN;

        int y = TOP_MARGIN;

        Dimension d = instruction.getPreferredSize();
        instruction.setBounds(LEFT_MARGIN, y,
                              getWidth() - LEFT_MARGIN - RIGHT_MARGIN, d.height);
        y += d.height + TOP_MARGIN;

        d = swapLabel.getPreferredSize();
        swapLabel.setBounds(LEFT_MARGIN, y,
                            getWidth() - LEFT_MARGIN - RIGHT_MARGIN, d.height);
        y += d.height + 2;

        d = new Dimension(getWidth() - LEFT_MARGIN - RIGHT_MARGIN - 8,
                          getHeight() - y - BOTTOM_MARGIN - 10 - 8);
        bottom.setLocation(LEFT_MARGIN, y);
        bottom.setSize(d);
        layoutTagPanel(bottom, tag2, tag2Name, tag2Description);
    }

    /**
     * With a 100x20 chooser and a 200x16 name label this returns 340x118; the height leaves room
     * for three label lines plus the chooser.
     */
    public Dimension getPreferredSize()
    {
        Dimension tagSize = tag2.getPreferredSize();
        Dimension labelSize = tag2Name.getPreferredSize();
        return new Dimension(40 + tagSize.width + labelSize.width,
                             50 + tagSize.height + labelSize.height * 3);
    }

    /**
     * Puts the chooser at the top left of pan, the name label to its right, and the description on
     * its own line below both.
     */
    private void layoutTagPanel
            (JPanel pan, TagChooser tag, JLabel name, JLabel desc)
    {
        final int LEFT_MARGIN = 8;

        int x = LEFT_MARGIN;
        int y = 2;

        Dimension tagSize = tag.getPreferredSize();
        tag.setBounds(x, y, tagSize.width, tagSize.height);
        x += tagSize.width + 4;
        Dimension nameSize = name.getPreferredSize();
        // Centres the name label vertically against the chooser: a 24-pixel chooser and a 16-pixel
        // label give yOff=4.
        int yOff = Math.abs(tagSize.height - nameSize.height) / 2;
        name.setBounds(x, y + yOff, getWidth() - x - LEFT_MARGIN,
                       nameSize.height);
        x = LEFT_MARGIN;
        y += tagSize.height + 4;
        Dimension descSize = desc.getPreferredSize();
        desc.setBounds(x, y, getWidth() - 2 * LEFT_MARGIN, descSize.height);
    }

    /**
     * A blank selection and an invalid tag both show "No tag selected" and hide the description. A
     * valid tag shows type and description only when both lookups return non-null; otherwise it
     * shows just the DICOM name.
     */
    public void itemStateChanged(ItemEvent e)
    {
        TagChooser tag = tag2;
        JLabel name = tag2Name;
        JLabel desc = tag2Description;
        String selTag = tag.getSelectedTag();
        if (null == selTag || selTag.trim().length() < 1)
        {
            name.setText("No tag selected");
            name.setToolTipText("");
            desc.setVisible(false);
            desc.setText("#");
            desc.setToolTipText("");
            return;
        }
        if (tag.isValidTagSelected())
        {
            String dicomName = tag.getSelectedTagDicomName();
            String typeString = tag.getSelectedTagType();
            String descString = tag.getSelectedTagDescription();
            if (null != typeString && null != descString)
            {
                name.setText(dicomName + " Type=" + typeString);
                name.setToolTipText
                        ("Selected tag is " + dicomName + " Type=" +
                         typeString);
                desc.setVisible(true);
                desc.setText("Description=" + descString);
                desc.setToolTipText("Tag Description=" + descString);
            }
            else
            {
                name.setText(dicomName);
                name.setToolTipText(dicomName);
                desc.setVisible(false);
                desc.setText("#");
                desc.setToolTipText("");
            }
        }
        else // there is a tag, but it is not valid
        {
            name.setText("No tag selected");
            name.setToolTipText("");
            desc.setVisible(false);
            desc.setText("#");
            desc.setToolTipText("");
        }
    }

    /**
     * The swap rule's value is the chooser's DICOM name for the current selection.
     */
    public String getValues()
    {
        return tag2.getSelectedTagDicomName();
    }
}
