/*
 * Checks that the rule editor's Add button is disabled with only a value typed and becomes enabled
 * once the tag chooser's field is filled after it.
 */
package com.jaltetia.client.swing.substitutionrules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltetia.client.swing.TagChooser;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTextField;

import ncase.swing.ComponentFinder;

import org.junit.Test;

/**
 * The rule set editor: a rule is a DICOM tag and a value, added with the Add button.
 */
public class SubstitutionRulesMakerTest {

    @Test
    public void choosingTheTagAfterTheValueEnablesAdd() {
        SubstitutionRulesMaker maker = new SubstitutionRulesMaker("Rules", "");
        JButton add = null;
        TagChooser tag = null;
        // getComponents gives direct children only, so the tag chooser's inner text field is
        // reached separately through ComponentFinder.
        for (Component k : maker.getComponents()) {
            if (k instanceof JTextField) ((JTextField) k).setText("CT");
            if (k instanceof JButton && "Add".equals(((JButton) k).getText())) add = (JButton) k;
            if (k instanceof TagChooser) tag = (TagChooser) k;
        }
        // If Add or the chooser were not among the children, this line or the next would fail with
        // a NullPointerException.
        assertFalse(add.isEnabled());
        ComponentFinder.find(tag, JTextField.class).get(0).setText("Modality");
        assertTrue(add.isEnabled());
    }
}
