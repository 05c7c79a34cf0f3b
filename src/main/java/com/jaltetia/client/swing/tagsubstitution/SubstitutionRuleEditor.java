/*
 * Runs a modal dialog that edits one substitution rule. The CommonFields panel at the top collects
 * the direction, remote AE title, rule type, tag and two optional equality conditions. A
 * type-specific rule-maker panel below it collects the rule's value. Choosing another type in the
 * combo box converts the rule and swaps the maker panel in place, so rule and rulePanel are
 * mutable state shared with the nested panel. Save writes the form back into the current rule and
 * notifies the caller's listener, which reads the result through getRule. All placement is
 * absolute and computed in the two doLayout overrides from preferred sizes.
 */
package com.jaltetia.client.swing.tagsubstitution;

import com.jaltetia.client.swing.TagChooser;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.AbstractRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.AlternativeTagRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.BVITagRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.DefineTagRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.ImagePositionTagRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.SetRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.SubstituteRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.SwapRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rules.AltSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.BVIRule;
import com.jaltetia.client.swing.tagsubstitution.rules.DefSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.ImagePositionSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.SetSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.SubSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.SwapSubstitutionRule;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SubstitutionRuleEditor extends JDialog implements ActionListener {

    /**
     * The rule being edited. CommonFields may replace it with a converted rule when the type
     * changes, so callers should read the result through getRule after saving.
     */
    private SubstitutionRule rule;
    private CommonFields common;
    /**
     * Editor for the rule's value, matched to the current rule's type. It is replaced together
     * with rule and laid out below common.
     */
    private AbstractRuleMaker rulePanel;
    private JButton save;
    private JButton cancel;
    /**
     * Receives a "save" command after Save has written the form into rule. Anything it throws is
     * printed and ignored.
     */
    private ActionListener listener;

    /**
     * this.rule is set before CommonFields is built because that constructor reads owner.rule. The
     * 320x300 box only sets the centering offset over owner; doLayout later resizes the dialog to
     * its preferred size.
     */
    public SubstitutionRuleEditor(Dialog owner, ActionListener listener,
            SubstitutionRule rule, String[] aets_in_use, String[] aets_configured) {
        super(owner, true);
        this.listener = listener;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Rectangle bnds = owner.getBounds();
        int width = 320;
        int height = 300;
        setBounds((bnds.x + (bnds.width - width) / 2), (bnds.y + (bnds.height - height) / 2), 320, 320);
        setResizable(true);
        this.rule = rule;

        Container cp = getContentPane();
        // Null layout: every child is positioned by doLayout below.
        cp.setLayout(null);
        common = new CommonFields(this, aets_in_use, aets_configured, rule);
        cp.add(common);
        rulePanel = getRulePanel(this.rule);
        cp.add(rulePanel);

        save = new JButton("Save");
        save.addActionListener(this);
        cp.add(save);
        cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        cp.add(cancel);
    }

    /**
     * Maps the numeric type code to its maker panel and casts the rule to the matching subclass,
     * so a rule whose code and class disagree throws ClassCastException here. An unknown code gets
     * an empty maker whose getValues returns "", plus a label naming the type, so saving such a
     * rule stores an empty value.
     */
    private AbstractRuleMaker getRulePanel(SubstitutionRule rule) {
        int ruleType = rule.getRuleType().getRuleType();
        AbstractRuleMaker rulePanel;
        switch (ruleType) {
            case 0:
                rulePanel = new AlternativeTagRuleMaker((AltSubstitutionRule) rule);
                break;
            case 1:
                rulePanel = new SetRuleMaker((SetSubstitutionRule) rule);
                break;
            case 2:
                rulePanel = new SwapRuleMaker((SwapSubstitutionRule) rule);
                break;
            case 3:
                rulePanel = new SubstituteRuleMaker((SubSubstitutionRule) rule);
                break;
            case 4:
                rulePanel = new DefineTagRuleMaker((DefSubstitutionRule) rule);
                break;
            case 5:
                rulePanel = new ImagePositionTagRuleMaker((ImagePositionSubstitutionRule) rule);
                break;
            case 6:
                rulePanel = new BVITagRuleMaker((BVIRule) rule);
                break;
            default:
                // Fallback maker: it only shows a message and contributes an empty value.
                rulePanel = new AbstractRuleMaker() {
                    public String getValues() {
                        return "";
                    }
                };
                rulePanel.add(new JLabel("No maker for the ruletype: " + rule.getRuleType()));
        }
        return rulePanel;
    }

    /**
     * Starts a new rule from SubstitutionRule.getBlankRule(), with the same layout and save flow
     * as editing.
     */
    public SubstitutionRuleEditor(Dialog owner, ActionListener listener,
            String[] aets_in_use, String[] aets_configured) {
        this(owner, listener, SubstitutionRule.getBlankRule(), aets_in_use, aets_configured);
    }

    /**
     * Width is the wider of the two panels; the buttons' width is not counted. Height stacks all
     * three parts. Example: common 350x250, maker 300x120 and buttons 25 high give a button height
     * of 16+25+25=66, for a total of 350x436.
     */
    public Dimension getPreferredSize() {
        Dimension subtagd = common.getPreferredSize();
        Dimension rulepd = rulePanel.getPreferredSize();
        Dimension buttond = getButtonsPreferredSize();

        int pwidth = Math.max(subtagd.width, rulepd.width);
        int pheight = subtagd.height + rulepd.height + buttond.height;
        return new Dimension(pwidth, pheight);
    }

    /**
     * Width is 24 of padding plus both button widths. Height adds both button heights plus 16 even
     * though the buttons sit side by side, which leaves slack below them.
     */
    private Dimension getButtonsPreferredSize() {
        Dimension sd = save.getPreferredSize();
        Dimension cd = cancel.getPreferredSize();
        int wplusgw = 16 + 8;
        int hplusgh = 16;
        return new Dimension(wplusgw + sd.width + cd.width, hplusgh + sd.height + cd.height);
    }

    /**
     * Resizes first so the centering below uses the new width. Common and the maker are each
     * centered horizontally and stacked, with a 4px gap before the button row.
     */
    public void doLayout() {
        setSize(getPreferredSize());
        super.doLayout();
        int x = 0, y = 0, gap = 4;
        Dimension subtagd = common.getPreferredSize();
        int xcor = (getWidth() - subtagd.width) / 2;
        common.setBounds(xcor, y, subtagd.width, subtagd.height);
        y += subtagd.height;

        Dimension rulepd = rulePanel.getPreferredSize();
        xcor = (getWidth() - rulepd.width) / 2;
        rulePanel.setBounds(xcor, y, rulepd.width, rulepd.height);
        y += gap + rulepd.height;

        Dimension buttond = getButtonsPreferredSize();
        Dimension sd = save.getPreferredSize();
        Dimension cd = cancel.getPreferredSize();
        // Save sits at the left edge of the centered button block, and Cancel mirrors it from the
        // right edge by the same margin. Example: width 350 with buttons 70 and 80 gives a block
        // of 174 and xcor=88. Save then spans 88 to 158 and Cancel starts at 350-(88+80)=182,
        // leaving the 24px padding between them.
        xcor = (getWidth() - buttond.width) / 2;
        save.setBounds(xcor, y, sd.width, sd.height);
        cancel.setBounds(getWidth() - (xcor + cd.width), y, cd.width, cd.height);
    }

    /**
     * Save updates rule in place and leaves the dialog open; closing it after a save is up to the
     * listener. Cancel hides and disposes the dialog without writing the form.
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (src == save) {
            rule.setTag(common.getTag());
            rule.setAe(common.getAe());
            rule.setDirection(common.getDirection());
            // The value comes from the current maker, which already matches the rule after any
            // type switch.
            rule.setValue(rulePanel.getValues());
            rule.setCond(common.getIfCondition());
            rule.setNcond(common.getNotIfCondition());
            // A failing listener is only logged, so the dialog stays open and the rule keeps the
            // values just written.
            try {
                listener.actionPerformed(new ActionEvent(this, 0, "save"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (src == cancel) {
            setVisible(false);
            dispose();
        }
    }

    public SubstitutionRule getRule() {
        return rule;
    }

    /**
     * Holds the fields shared by all rule types. On a type change it reaches into the owning
     * editor's rule and rulePanel fields directly to swap them.
     */
    private static class CommonFields extends JPanel implements ItemListener, ActionListener {

        private JRadioButton rdoIn;
        private JRadioButton rdoOut;
        private ButtonGroup bgpDirection;
        private javax.swing.JLabel directionLabel;
        private javax.swing.JLabel aeLabel;
        private javax.swing.JLabel ruleLabel;
        private javax.swing.JLabel tagLabel;
        private JLabel tagNameLabel;
        private JLabel tagDescriptionLabel;
        private JCheckBox ifSwitch;
        private JCheckBox notIfSwitch;
        private JTextField ifField;
        private JTextField notIfField;
        private JComboBox ae;
        private JComboBox ruleType;
        private TagChooser tag;
        /**
         * Set only by radio-button SELECTED events, to "in" or "out".
         */
        private String selectedDirection;
        private final String[] directions = new String[]{
            "in", "out"
        };
        private String[] fromNodes;
        private final SubstitutionRuleEditor owner;

        /**
         * All four size properties are fixed at 350x250, so the editor's layout always sees the
         * same size for this panel. Listeners are attached before each initial selection, so those
         * selections run through itemStateChanged.
         */
        public CommonFields(SubstitutionRuleEditor owner, String[] aets_in_use,
                String[] aets_configured, SubstitutionRule rule) {
            this.owner = owner;
            Dimension suggestedSize = new Dimension(350, 250);
            setSize(suggestedSize);
            setPreferredSize(suggestedSize);
            setMaximumSize(suggestedSize);
            setMinimumSize(suggestedSize);
            this.fromNodes = aets_configured;

            directionLabel = new JLabel("Rule Direction");
            add(directionLabel);
            rdoIn = new JRadioButton("In");
            rdoIn.addItemListener(this);
            // Selected before the ButtonGroup exists, so the item listener fires and
            // selectedDirection starts as "in". The rule's stored direction is applied once the
            // group exists.
            rdoIn.setSelected(true);
            add(rdoIn);
            rdoOut = new JRadioButton("Out");
            rdoOut.addItemListener(this);
            add(rdoOut);
            bgpDirection = new ButtonGroup();
            bgpDirection.add(rdoIn);
            bgpDirection.add(rdoOut);
            // Only an exact "out" selects Out. Any other stored direction, null included, leaves
            // In selected. Selecting Out inside the group deselects In, and its event sets
            // selectedDirection to "out".
            if (directions[1].equals(rule.getDirection())) {
                rdoOut.setSelected(true);
            }

            // Null layout; doLayout below sets every position.
            setLayout(null);
            aeLabel = new javax.swing.JLabel("Remote AET:");
            add(aeLabel);
            ae = new JComboBox(this.fromNodes);
            // If the stored AE title is not among the configured ones, this non-editable combo
            // keeps its current selection, which is the first configured title or nothing if the
            // list is empty.
            ae.setSelectedItem(rule.getAe());
            ae.setPrototypeDisplayValue("##########");
            add(ae);

            ruleLabel = new javax.swing.JLabel("Apply a");
            add(ruleLabel);
            String[] ruleTypes = SubstitutionRuleType.getRuleTypes();
            ruleType = new JComboBox(ruleTypes);
            ruleType.addItemListener(this);
            // Selecting the rule's own type fires itemStateChanged, but the type matches
            // owner.rule, so no panel swap runs while owner.rulePanel is still unset.
            ruleType.setSelectedItem(owner.rule.getRuleType().toString());
            ruleType.setPrototypeDisplayValue("#####");
            add(ruleType);

            tagLabel = new javax.swing.JLabel("rule to");
            add(tagLabel);
            tag = new TagChooser();
            tag.addItemListener(this);
            add(tag);

            tagNameLabel = new JLabel("");
            tagNameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            add(tagNameLabel);
            tagDescriptionLabel = new JLabel("");
            tagDescriptionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            add(tagDescriptionLabel);

            ifSwitch = new JCheckBox("Apply rule if tag is equal to");
            ifSwitch.addActionListener(this);
            add(ifSwitch);
            ifField = new JTextField();
            add(ifField);
            // A null condition means the check box is off with an empty field. Any non-null
            // string, even an empty one, turns the check box on.
            String ifcond = rule.getCond();
            if (null == ifcond) {
                ifSwitch.setSelected(false);
                ifField.setText("");
            } else {
                ifSwitch.setSelected(true);
                ifField.setText(ifcond);
            }

            notIfSwitch = new JCheckBox("Apply rule if tag is NOT equal to");
            notIfSwitch.addActionListener(this);
            add(notIfSwitch);
            notIfField = new JTextField();
            add(notIfField);
            String notifcond = rule.getNcond();
            if (null == notifcond) {
                notIfSwitch.setSelected(false);
                notIfField.setText("");
            } else {
                notIfSwitch.setSelected(true);
                notIfField.setText(notifcond);
            }


            // With no stored tag, itemStateChanged(null) is treated as a tag event, which fills
            // the tag labels from the chooser's current state.
            String ruleTag = owner.rule.getTag();
            if (null != ruleTag && !ruleTag.equals("")) {
                tag.setSelectedTag(ruleTag);
            } else {
                itemStateChanged(null);
            }
        }

        /**
         * Rows are centered across the panel width with 10px between them. The AE row reuses the
         * direction label's x. Example: the direction row is 100+50+50=200 wide, so in 350 it
         * starts at 75. The rule row is 50+50+50+120+10=280 wide and starts at 35.
         */
        public void doLayout() {
            int x, y, gap = 10;
            directionLabel.setSize(100, 25);
            rdoIn.setSize(50, directionLabel.getSize().height);
            rdoOut.setSize(50, directionLabel.getSize().height);

            x = (getSize().width - directionLabel.getSize().width - rdoIn.getSize().width - rdoOut.getSize().width) / 2;
            directionLabel.setLocation(x, 10);
            rdoIn.setLocation(directionLabel.getLocation().x + directionLabel.getSize().width,
                    directionLabel.getLocation().y);
            rdoOut.setLocation(rdoIn.getLocation().x + rdoIn.getSize().width,
                    rdoIn.getLocation().y);

            aeLabel.setSize(100, 25);
            aeLabel.setLocation(directionLabel.getLocation().x, 10 + directionLabel.getLocation().y + directionLabel.getSize().height);
            ae.setSize(100, aeLabel.getSize().height);
            ae.setLocation(aeLabel.getLocation().x + aeLabel.getSize().width, aeLabel.getLocation().y);

            ruleLabel.setSize(50, 25);
            ruleType.setSize(50, ruleLabel.getSize().height);
            tagLabel.setSize(50, ruleLabel.getSize().height);
            tag.setSize(120, ruleLabel.getSize().height);
            x = (getSize().width - ruleLabel.getSize().width - ruleType.getSize().width - tagLabel.getSize().width - tag.getSize().width - 10
                    //gap between "rule" and "to"
                    ) / 2;
            ruleLabel.setLocation(x, 10 + aeLabel.getLocation().y + aeLabel.getSize().height);
            ruleType.setLocation(ruleLabel.getLocation().x + ruleLabel.getSize().width,
                    ruleLabel.getLocation().y);
            tagLabel.setLocation(ruleType.getLocation().x + ruleType.getSize().width + 10,
                    //preferred 10 gap
                    ruleLabel.getLocation().y);
            tag.setLocation(tagLabel.getLocation().x + tagLabel.getSize().width,
                    ruleLabel.getLocation().y);

            tagNameLabel.setSize(200, 15);
            tagDescriptionLabel.setSize(200, 15);

            // Both info labels are 200 wide and end at the tag chooser's right edge, stacked just
            // under the rule row.
            tagNameLabel.setLocation((tag.getLocation().x + tag.getSize().width - tagNameLabel.getSize().width),
                    //to the extreme right
                    ruleLabel.getLocation().y + ruleLabel.getSize().height);
            tagDescriptionLabel.setLocation((tag.getLocation().x + tag.getSize().width - tagDescriptionLabel.getSize().width),
                    //to the extreme right
                    tagNameLabel.getLocation().y + tagNameLabel.getSize().height);

            ifSwitch.setSize(200, 25);
            ifField.setSize(100, ifSwitch.getSize().height);
            notIfSwitch.setSize(200, ifSwitch.getSize().height);
            notIfField.setSize(100, ifSwitch.getSize().height);

            ifSwitch.setLocation((getSize().width - ifSwitch.getSize().width - ifField.getSize().width) / 2,
                    tagDescriptionLabel.getLocation().y + tagDescriptionLabel.getSize().height + gap);
            ifField.setLocation(ifSwitch.getLocation().x + ifSwitch.getSize().width, ifSwitch.getLocation().y);

            notIfSwitch.setLocation((getSize().width - notIfSwitch.getSize().width - notIfField.getSize().width) / 2, ifSwitch.getLocation().y + ifSwitch.getSize().height + gap);
            notIfField.setLocation(notIfSwitch.getLocation().x + notIfSwitch.getSize().width, notIfSwitch.getLocation().y);
        }

        /**
         * Dispatches on the event source, and a null event counts as a tag change. The tag branch
         * shows "No tag selected" for a blank or invalid choice. For a valid tag it shows the
         * name, and when both type and description are known it adds the type and shows the
         * description line. The radio branches record the direction on SELECTED only.
         */
        public void itemStateChanged(ItemEvent ie) {
            Object src = this.tag;
            if (null != ie) {
                src = ie.getSource();
            }
            if (src == tag) {
                String selTag = tag.getSelectedTag();
                if (selTag == null || selTag.trim().length() < 1) {
                    tagNameLabel.setText("No tag selected");
                    tagNameLabel.setToolTipText("");
                    tagDescriptionLabel.setVisible(false);
                    tagDescriptionLabel.setText("#");
                    tagDescriptionLabel.setToolTipText("");
                } else {
                    if (tag.isValidTagSelected()) {
                        String tagDicomName = tag.getSelectedTagDicomName();
                        String tagType = tag.getSelectedTagType();
                        String tagDesc = tag.getSelectedTagDescription();

                        if (null == tagType || null == tagDesc) {
                            tagNameLabel.setText(tagDicomName);
                            tagNameLabel.setToolTipText(tagDicomName);
                            tagDescriptionLabel.setVisible(false);
                            tagDescriptionLabel.setText("#");
                            tagDescriptionLabel.setToolTipText("");
                        } else {
                            tagNameLabel.setText(tagDicomName + " Type=" + tagType);
                            tagNameLabel.setToolTipText("Selected tag is " + tagDicomName + " Type=" + tagType);
                            tagDescriptionLabel.setVisible(true);
                            tagDescriptionLabel.setText("Description=" + tagDesc);
                            tagDescriptionLabel.setToolTipText("Tag Description=" + tagDesc);
                        }
                    } else {
                        tagNameLabel.setText("No tag selected");
                        tagNameLabel.setToolTipText("");
                        tagDescriptionLabel.setVisible(false);
                        tagDescriptionLabel.setText("#");
                        tagDescriptionLabel.setToolTipText("");
                    }
                }
            } else if (src == ruleType) {
                // Each type change also fires DESELECTED for the old item while the combo already
                // returns the new one. The SELECTED check below limits the swap to one per change.
                SubstitutionRuleType selRuleType = SubstitutionRuleType.getRuleType(ruleType.getSelectedItem().toString());
                if (selRuleType != owner.rule.getRuleType()) {
                    if (ie.getStateChange() == ItemEvent.SELECTED) {
                        // The rule is converted before the new maker is built, so getRulePanel
                        // casts the converted rule. The old panel is removed first, so the content
                        // pane holds one maker.
                        owner.rule = SubstitutionRule.getProperRuleType(owner.rule, selRuleType);
                        owner.getContentPane().remove(owner.rulePanel);
                        owner.rulePanel = owner.getRulePanel(owner.rule);
                        owner.getContentPane().add(owner.rulePanel);
                        owner.doLayout();
                        owner.rulePanel.revalidate();
                    }
                }
            } else if (src == rdoIn) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    selectedDirection = directions[0];
                }
            } else if (src == rdoOut) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    selectedDirection = directions[1];
                }
            }
        }

        /**
         * Returns null when nothing is selected, because the exception from toString on a null
         * selection is caught.
         */
        public String getAe() {
            try {
                return ae.getSelectedItem().toString();
            } catch (Exception e) {
                return null;
            }
        }

        public String getDirection() {
            return selectedDirection;
        }

        /**
         * Null when unchecked. Otherwise it returns the field text even if empty, which
         * round-trips with the constructor's null and non-null handling.
         */
        public String getIfCondition() {
            if (ifSwitch.isSelected()) {
                return ifField.getText();
            } else {
                return null;
            }

        }

        public String getNotIfCondition() {
            if (notIfSwitch.isSelected()) {
                return notIfField.getText();
            } else {
                return null;
            }
        }

        public SubstitutionRuleType getRuleType() {
            return SubstitutionRuleType.getRuleType(ruleType.getSelectedItem().toString());
        }

        /**
         * Returns the DICOM name of the selection, which is what Save stores as the rule's tag.
         */
        public String getTag() {
            return tag.getSelectedTagDicomName();
        }

        /**
         * Fires on a click of either check box and syncs the enabled state of both fields.
         */
        public void actionPerformed(ActionEvent ae) {
            ifField.setEnabled(ifSwitch.isSelected());
            notIfField.setEnabled(notIfSwitch.isSelected());
        }
    }
}
