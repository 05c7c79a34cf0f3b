/*
 * A white panel holding one labelled combo box from which the user picks a letter context. It
 * builds the combo from a fixed list of English context names, showing each name translated for
 * the current locale. updateUILocale discards the combo and builds a new one in the same place, so
 * the entries pick up the new language. getSelectedContext maps the selected row back to the
 * untranslated name, so callers get the same value in any locale.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class CategoryFilterPanel extends JPanel implements LocaleListener {
	private LetterCreationCombo lcdContext;
	/**
	 * Row order here is the combo's row order, and getSelectedContext depends on that. The leading
	 * empty entry gives a "no context" choice at index 0.
	 */
	private String[] strPresetContexts = {"","Appointment Letter","Cancellation Letter", "Report Letter"};
	
	public CategoryFilterPanel() {
		setLayout(null);
		setBackground(Color.white);
		createContextList();
	}
	
	/**
	 * Looks up the untranslated preset by index rather than reading the item text. For example,
	 * picking the translated third row (index 2) returns "Cancellation Letter". With nothing
	 * selected the index is -1, so this returns "".
	 */
	public String getSelectedContext(){
		int intIndex = lcdContext.cboEntryField.getSelectedIndex();
		if(intIndex >= 0 && intIndex < strPresetContexts.length) return strPresetContexts[intIndex];
		return "";
	}
	
	public void updateUILocale() {
		createContextList();
		lcdContext.updateUILocale();
	}
	
	/**
	 * Translations are read only while items are added, so a locale change needs a new combo. The
	 * old combo's bounds are kept so the new one appears in the same spot before the next layout.
	 */
	private void createContextList() {
		Rectangle rectLocation = null;
		if(lcdContext != null) {
			rectLocation = lcdContext.getBounds();
			this.remove(lcdContext);
		}
		lcdContext = new LetterCreationCombo();
		lcdContext.setLabelText("Letter Context");
		lcdContext.setIcon(null);
		for(int intI=0;intI<strPresetContexts.length;intI++) {
			lcdContext.cboEntryField.addItem(NCaseUI.getTranslation(strPresetContexts[intI]));
		}
		if(rectLocation != null) lcdContext.setBounds(rectLocation);
		add(lcdContext);
	}
	
	/**
	 * The extra 10 by 20 matches the margins doLayout leaves: 5 pixels on each side and 10 above
	 * and below.
	 */
	public Dimension getPreferredSize() {
		Dimension dmMaxSize = lcdContext.getPreferredSize();
		dmMaxSize.width += 10;
		dmMaxSize.height += 20;
		return dmMaxSize;
	}
	
	public void doLayout() {
		Dimension dmSize = getSize();
		lcdContext.setBounds(5,10,dmSize.width-10,dmSize.height-20);
	}
}
