/*
 * Edits a list of distinct DICOM tags with a scrolling list, Add and Delete buttons, a TagChooser
 * and two labels describing the chosen tag. Selection is kept in step both ways: picking a tag in
 * the chooser selects the matching list entry, and selecting one list entry loads it into the
 * chooser. updateAddButton enables Add only for a valid tag not yet in the list and refreshes the
 * labels. getTagList returns the list contents in order.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.TagChooser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.DicomDict;

/**
 * Creates a list of DICOM tags.
 *
 */
public class TagListMaker extends JPanel
        implements ItemListener, ListSelectionListener, ActionListener
{
    /** The list of tags that have been selected. */
    private JScrollPane list;

    /** The list of tags that have been selected, internal. */
    private JList tagList;

    /** List selector. */
    private TagChooser tag;

    /** Display tag name. */
    private JLabel tagNameLabel;

    /** Display tag description. */
    private JLabel tagDescriptionLabel;

    /** Add a tag. */
    private JButton add;

    /** Delete a tag. */
    private JButton delete;

    /**
     * Creates the list of tags.
     */
    public TagListMaker(String[] tags)
    {
        // The starting list is normalised through getValidTags, so duplicates and non-DICOM
        // entries in tags are dropped.
        Vector<String> data = getValidTags(tags);
        tagList = new JList(getDataAsModel(data));
        tagList.addListSelectionListener(this);
        // A prototype value fixes the cell width and height, so the list's preferred width, which
        // doLayout and getPreferredSize use, does not change with its contents.
        tagList.setPrototypeCellValue("[######][######]");
        tagList.setToolTipText("This is the list of selected tags.");
        list = new JScrollPane(tagList);
        // An always-visible scrollbar keeps the scroll pane's width the same whether or not the
        // list overflows.
        list.setVerticalScrollBarPolicy
                (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        add(list);
        tag = new TagChooser();
        tag.addItemListener(this);
        tag.setToolTipText("Enter DICOM tags here.");
        add(tag);
        tagNameLabel = new JLabel("");
        tagNameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(tagNameLabel);
        tagDescriptionLabel = new JLabel("");
        tagDescriptionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(tagDescriptionLabel);
        add = new JButton("Add");
        add.setToolTipText("Add the currently selected tag.");
        add.addActionListener(this);
        add(add);
        delete = new JButton("Delete");
        delete.setToolTipText("Delete the currently selected tag.");
        delete.addActionListener(this);
        add(delete);
        setLayout(null);
        // Both handlers accept null events; together they set the labels, the Add button and the
        // Delete button for the initial state.
        itemStateChanged(null);
        valueChanged(null);
    }

    /**
     * Convert a string vector to a default list model.
     */
    private DefaultListModel getDataAsModel(Vector s)
    {
        DefaultListModel model = new DefaultListModel();
        for (int i = 0; i < s.size(); i++)
        {
            model.addElement(s.get(i));
        }
        return model;
    }

    /**
     * Gets a vector with only valid entries.
     */
    private Vector getValidTags(String[] tags)
    {
        Vector retval = new Vector();
        // Each entry is first turned into its DICOM name, and the duplicate check runs on that
        // name. A null array throws NullPointerException here.
        for (int i = 0; i < tags.length; i++)
        {
            String str = DicomDict.getDicomName(tags[i]);
            if (retval.contains(str))
            {
                continue;
            }

            if (DicomDict.isDicomTag(str))
            {
                retval.add(str);
            }
        }
        return retval;
    }

    /**
     * Gets the list of tags.
     */
    public String[] getTagList()
    {
        // The cast holds because the constructor always installs a DefaultListModel.
        DefaultListModel model = (DefaultListModel) tagList.getModel();
        String[] retval = new String[model.size()];
        model.copyInto(retval);
        return retval;
    }

    public void itemStateChanged(ItemEvent event)
    {
        // setSelectedValue leaves the selection untouched when the name is absent, so clearing
        // first ensures no stale entry stays selected.
        tagList.clearSelection();
        tagList.setSelectedValue(tag.getSelectedTagDicomName(), true);
        updateAddButton();
    }

    public void valueChanged(ListSelectionEvent event)
    {
        // Changing the list selection from itemStateChanged also lands here, which is why the
        // chooser is updated only when its name differs from the selected entry.
        int[] sel = tagList.getSelectedIndices();
        if (null != sel && sel.length > 0)
        {
            delete.setEnabled(true);
            if (sel.length == 1)
            {
                String s = tagList.getSelectedValue().toString();
                if (!tag.getSelectedTagDicomName().equals(s))
                {
                    tag.setSelectedTag(s);
                }
            }
            else
            {
                // The listener is removed while blanking the chooser; otherwise itemStateChanged
                // would clear the multi-row selection the user just made.
                tag.removeItemListener(this);
                tag.setSelectedTag("");
                tag.addItemListener(this);
            }
            updateAddButton();
        }
        else
        {
            delete.setEnabled(false); // nothing selected, can't delete
        }
    }

    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        // Add is enabled only for a valid tag not already listed, so this append does not create
        // duplicates.
        if (source == add)
        {
            ((DefaultListModel) tagList.getModel()).addElement
                    (tag.getSelectedTagDicomName());
        }
        else if (source == delete)
        {
            // getSelectedIndices returns ascending indices; for [1,3] the loop removes index 3 and
            // then index 1.
            int[] sel = tagList.getSelectedIndices();
            DefaultListModel model = (DefaultListModel) tagList.getModel();
            // remove from the end so earlier indices stay valid
            for (int i = sel.length - 1; i >= 0; i--)
            {
                model.remove(sel[i]);
            }
            delete.setEnabled(false); // nothing selected, can't delete
        }
        // The list has changed, so Add's state is recomputed. Re-syncing through itemStateChanged
        // then selects a newly added entry, which in turn enables Delete through valueChanged.
        updateAddButton();
        itemStateChanged(null);
    }

    private void updateAddButton()
    {
        // The label handling matches SwapRuleMaker.itemStateChanged; in addition this method
        // decides whether Add is enabled.
        String selTag = tag.getSelectedTag();
        if (null == selTag || selTag.trim().length() < 1)
        {
            add.setEnabled(false);      // no valid tag. Can't add.
            tagNameLabel.setText("No tag selected");
            tagNameLabel.setToolTipText("");
            tagDescriptionLabel.setVisible(false);
            tagDescriptionLabel.setText("#");
            tagDescriptionLabel.setToolTipText("");
            return;
        }
        if (tag.isValidTagSelected())
            // there is a valid tag
        {
            // let the add button be active if the tag is not
            // already in the list
            String dicomName = tag.getSelectedTagDicomName();
            add.setEnabled(!listContains(dicomName));
            String typeString = tag.getSelectedTagType();
            String descString = tag.getSelectedTagDescription();
            if (null != typeString && null != descString)
            {
                tagNameLabel.setText(dicomName + " Type=" + typeString);
                tagNameLabel.setToolTipText
                        ("Selected tag is " + dicomName + " Type=" +
                         typeString);
                tagDescriptionLabel.setVisible(true);
                tagDescriptionLabel.setText("Description=" + descString);
                tagDescriptionLabel.setToolTipText
                        ("Tag Description=" + descString);
            }
            else
            {
                tagNameLabel.setText(dicomName);
                tagNameLabel.setToolTipText(dicomName);
                tagDescriptionLabel.setVisible(false);
                tagDescriptionLabel.setText("#");
                tagDescriptionLabel.setToolTipText("");
            }
        }
        else // there is a tag, but it is not valid
        {
            add.setEnabled(false);
            tagNameLabel.setText("No tag selected");
            tagNameLabel.setToolTipText("");
            tagDescriptionLabel.setVisible(false);
            tagDescriptionLabel.setText("#");
            tagDescriptionLabel.setToolTipText("");
        }
    }

    /**
     * Search for an entry in the list of tags that have been selected.
     */
    public boolean listContains(String tag)
    {
        // Linear scan comparing with equals; an entry equal to tag returns true at its first
        // match.
        ListModel model = tagList.getModel();
        for (int i = 0; i < model.getSize(); i++)
        {
            if (model.getElementAt(i).equals(tag))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Works upward from the bottom: description, then name label, then the list fills the space
     * from the top margin down to them. With height 200 and 16-pixel labels, y starts at 168, the
     * description sits at 152, the name at 134, and the list is 118 high. Delete and Add sit at
     * the top right of the list, and the chooser is placed under Delete with its bottom edge on
     * the list's bottom.
     */
    public void doLayout()
    {
        final int LEFT_MARGIN = 8;
        final int TOP_MARGIN = 8;
        final int RIGHT_MARGIN = 8;
        final int BOTTOM_MARGIN = 8;
        int y = getHeight() - BOTTOM_MARGIN - 8 - 16;
        // description.
        Dimension tsize = tagDescriptionLabel.getPreferredSize();
        y -= tsize.height;
        tagDescriptionLabel.setBounds
                (LEFT_MARGIN,
                 y,
                 getWidth() - LEFT_MARGIN - RIGHT_MARGIN - 8,
                 tsize.height);
        y -= 2;
        tsize = tagNameLabel.getPreferredSize();
        y -= tsize.height;
        tagNameLabel.setBounds
                (LEFT_MARGIN,
                 y,
                 getWidth() - LEFT_MARGIN - RIGHT_MARGIN - 8,
                 tsize.height);
        y -= 8;
        int x = LEFT_MARGIN;
        tsize = list.getPreferredSize();
        list.setBounds(x, TOP_MARGIN, tsize.width, y - TOP_MARGIN);
        x += tsize.width + 2;
        tsize = delete.getPreferredSize();
        delete.setBounds(x, TOP_MARGIN, tsize.width, tsize.height);
        // the tag chooser lines up with the delete button
        int tagX = x;
        x += tsize.width + 2;
        tsize = add.getPreferredSize();
        add.setBounds(x, TOP_MARGIN, tsize.width, tsize.height);
        tsize = tag.getPreferredSize();
        tag.setBounds(tagX, y - tsize.height, tsize.width,
                      tsize.height);
    }

    /**
     * With a 120-wide list, a 60x26 Add button and a 70-wide Delete button this returns 270x172;
     * the height is based on the Add button alone.
     */
    public Dimension getPreferredSize()
    {
        Dimension listSize = list.getPreferredSize();
        Dimension addSize = add.getPreferredSize();
        Dimension delSize = delete.getPreferredSize();
        return new Dimension(20 + listSize.width + addSize.width +
                             delSize.width,
                             16 + 6 * addSize.height);
    }
}
