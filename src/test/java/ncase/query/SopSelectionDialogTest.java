/*
 * Checks that the storage-class dialog for an AE keeps the classes left unticked as numbered
 * SopIgnore entries in the properties it is given, and only when OK closes it: a cancelled dialog
 * leaves the entries as they were.
 */
package ncase.query;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;

import ncase.util.DicomUID;
import ncase.util.Hdr;

import org.junit.Assume;
import org.junit.Test;

/** Server options, security: the storage classes accepted from an AE. */
public class SopSelectionDialogTest {

	@Test
	public void unticksAreKeptAsTheAEsIgnoredClasses() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String[] classes = DicomUID.getStorageClasses(true);
		Hdr props = new Hdr();
		// One class is already ignored at index 0, so a class newly ignored must land at index 1.
		props.put("SopIgnore[MODALITY][0]", classes[1]);
		SopSelectionDialog d = new SopSelectionDialog(new JDialog(), props, "MODALITY");
		CDWriteParameterEditorTest.button(d.getContentPane(), DicomUID.getClassCommonName(classes[2])).doClick();
		CDWriteParameterEditorTest.button(d.getContentPane(), "Cancel").doClick();
		assertNull(props.getString("SopIgnore[MODALITY][1]"));
		// The same button clicked in a second dialog on the same properties, now confirmed with
		// OK.
		d = new SopSelectionDialog(new JDialog(), props, "MODALITY");
		CDWriteParameterEditorTest.button(d.getContentPane(), DicomUID.getClassCommonName(classes[2])).doClick();
		CDWriteParameterEditorTest.button(d.getContentPane(), "OK").doClick();
		assertEquals(classes[1], props.getString("SopIgnore[MODALITY][0]"));
		assertEquals(classes[2], props.getString("SopIgnore[MODALITY][1]"));
		assertNull(props.getString("SopIgnore[MODALITY][2]"));
	}
}
