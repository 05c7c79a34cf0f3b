package ncase.query;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractButton;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The options of a CD image (QueryResultsStep "burn" and "newCD"). */
public class CDWriteParameterEditorTest {

	@Before
	public void needsDisplay() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))
				return (AbstractButton)k;
			if (k instanceof Container) {
				AbstractButton b = button((Container)k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void stagedCdKeepsItsSettingsUntilNewCd() {
		CDWriteParameterEditor ed = new CDWriteParameterEditor(null);
		final Vector commands = new Vector();
		ed.addResetListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { commands.addElement(e.getActionCommand()); }
		});
		ed.setValues(true, "ID9", "ANON^A", true, true, true, "Label", true, "pw");
		assertFalse(button(ed.getContentPane(), "Encrypt").isEnabled());
		button(ed.getContentPane(), "New CD").doClick();
		assertEquals("newCD", commands.elementAt(0));
		ed.setPreferences(false, null, null, false, false, false, null, false, null);
		assertTrue(button(ed.getContentPane(), "Encrypt").isEnabled());
		assertFalse(button(ed.getContentPane(), "New CD").isEnabled());
		ed.disposeDialog();
	}

	@Test
	public void okWritesWithTheChosenOptionsAndCancelDoesNot() {
		CDWriteParameterEditor ed = new CDWriteParameterEditor(null);
		ed.setPreferences(true, "ID9", "ANON^A", false, false, true, "My CD", false, null);
		button(ed.getContentPane(), "OK").doClick();
		assertTrue(ed.editStatus());
		assertTrue(ed.anonymize());
		assertEquals("ANON^A", ed.getPatientName());
		assertEquals("My CD", ed.getCDLabel());
		button(ed.getContentPane(), "Cancel").doClick();
		assertFalse(ed.editStatus());
		ed.disposeDialog();
	}
}
