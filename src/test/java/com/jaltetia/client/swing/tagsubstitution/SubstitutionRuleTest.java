/*
 * Builds a substitution rule from an options key and value, opens it in the rule editor under a
 * dialog owner, presses the editor's Save button, and flushes the edited rule into an empty
 * header. The key must come back unchanged with its value, for both the in and out directions.
 * Both tests are skipped on a headless display because they construct Swing windows.
 */
package com.jaltetia.client.swing.tagsubstitution;

import static org.junit.Assert.*;

import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

import ncase.util.Hdr;

import org.junit.Assume;
import org.junit.Test;

/**
 * Tag substitution rules as the server options keep them (tag[ae].[cond].![ncond].type.dir=value):
 * read, edited in the rule editor and written back.
 */
public class SubstitutionRuleTest {
    /**
     * The key follows the tag.[cond].![ncond].type.dir layout: a tag with the value CT, a
     * condition that must hold, a negated condition, the type set and the direction in.
     */
    static final String KEY = "[0x0008][0x0060][CT].[[0x0008][0x0070]=GE].![[0x0010][0x0010]=X].set.in";

    @Test
    public void ruleIsEditedAndWrittenBack() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SubstitutionRule rule = SubstitutionRule.getRule(KEY, "MR");
        // One-element array so the anonymous listener can record the event it receives; it stays
        // null if Save never fires.
        final ActionEvent[] saved = new ActionEvent[1];
        JDialog owner = new JDialog();
        SubstitutionRuleEditor ed = new SubstitutionRuleEditor(owner, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saved[0] = e;
            }
        }, rule, new String[] {"MR"}, new String[] {"CT", "PACS"});
        JButton save = null;
        // Only direct children of the content pane are searched; if none is a button labelled
        // Save, save stays null and the click below throws.
        for (java.awt.Component c : ed.getContentPane().getComponents())
            if (c instanceof JButton && "Save".equals(((JButton) c).getText())) save = (JButton) c;
        save.doClick();
        assertEquals("save", saved[0].getActionCommand());
        Hdr h = new Hdr();
        ed.getRule().flushRule(h);
        assertEquals(h.toString(), "MR", h.getString(KEY));
        // Exactly one entry, so flushing adds no key beyond the rule's own.
        assertEquals(1, h.size());
        ed.dispose();
        owner.dispose();
    }

    @Test
    public void outRuleKeepsItsDirection() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Drops the trailing two characters "in" and appends "out", so ...set.in becomes
        // ...set.out.
        String key = KEY.substring(0, KEY.length() - 2) + "out";
        SubstitutionRule rule = SubstitutionRule.getRule(key, "MR");
        JDialog owner = new JDialog();
        SubstitutionRuleEditor ed = new SubstitutionRuleEditor(owner, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        }, rule, new String[] {"MR"}, new String[] {"CT", "PACS"});
        for (java.awt.Component c : ed.getContentPane().getComponents())
            if (c instanceof JButton && "Save".equals(((JButton) c).getText())) ((JButton) c).doClick();
        Hdr h = new Hdr();
        ed.getRule().flushRule(h);
        assertEquals(h.toString(), "MR", h.getString(key));
        ed.dispose();
        owner.dispose();
    }
}
