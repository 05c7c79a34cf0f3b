/*
 * A panel for editing four series-level DICOM header fields: description, modality, SOP class UID
 * and body part examined. Each field is a translated label paired with an editor, placed at fixed
 * coordinates. Callers fill the editors with setPanelValues, then call isValidated, which compares
 * each editor's text with the matching fieldValue entry and records changes in filedEdited.
 * setHeaderValue then copies only the flagged fields into a Hdr, so it depends on isValidated
 * having run first. cleanPanel empties the editors and restores fieldValue.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import ncase.swing.EditorField;
import ncase.swing.LabelledPanel;
import ncase.swing.SopClassEditorEx;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class DicomEditorSeries extends LabelledPanel
{
	/**
	 * Indexed 0 description, 1 modality, 2 SOP class, 3 body part, the same order as filedEdited
	 * and the tag keys in getSeriesDetail. verifySeriesDetail treats a null or empty entry as a
	 * blank original. Being public, the array can be replaced from outside.
	 */
	public String fieldValue[] = {"[0x0008][0x103e]","[0x0008][0x0060]","[0x0008][0x0016]","[0x0018][0x0015]"};
	/**
	 * One flag per fieldValue index, written by verifySeriesDetail and read by getSeriesDetail.
	 */
	private boolean[] filedEdited = new boolean[4];
	private EditorField serDespField = null;
	private EditorField serModyField = null;
	private EditorField serBodyField = null;
	private JLabel serDespLabel = null;
	private JLabel serModyLabel = null ;
	private JLabel serSOPCLabel = null ;
	private JLabel serBodyLabel = null;
	private SopClassEditorEx serSopCField = null;
	/**
	 * Created on the first addEditorListener, so removeEditorListener returns false until a
	 * listener has been added.
	 */
	private Vector listeners = null;

	public DicomEditorSeries()
	{
		super("Dicom Series Level Header Field Editor");
		// Layout is absolute: labels sit at x=5 with width 130, editors at x=135 with width 270
		// (ending at 405, inside the 410 width), and rows step 30 px from y=30. The explicit add
		// indexes 0–7 fix the component order.
		setPreferredSize(new Dimension(410,160));

		serDespLabel = new JLabel(NCaseUI.getTranslation("Series Description"));
		serDespLabel.setSize(130,25);
		serDespLabel.setLocation(5,30);
		serDespLabel.setFont(InfoPanel.getFontFor(serDespLabel.getText()));
		add(serDespLabel,0);

		serModyLabel = new JLabel(NCaseUI.getTranslation("Modality"));
		serModyLabel.setSize(130,25);
		serModyLabel.setLocation(5,60);
		serModyLabel.setFont(InfoPanel.getFontFor(serModyLabel.getText()));
		add(serModyLabel,1);

		serSOPCLabel = new JLabel(NCaseUI.getTranslation("SOP Class UID"));
		serSOPCLabel.setSize(130,25);
		serSOPCLabel.setLocation(5,90);
		serSOPCLabel.setFont(InfoPanel.getFontFor(serSOPCLabel.getText()));
		add(serSOPCLabel,2);

		serBodyLabel = new JLabel(NCaseUI.getTranslation("Body Part Examined"));
		serBodyLabel.setSize(130,25);
		serBodyLabel.setLocation(5,120);
		serBodyLabel.setFont(InfoPanel.getFontFor(serBodyLabel.getText()));
		add(serBodyLabel,3);

		serDespField = new EditorField();
		serDespField.setSize(270,25);
		serDespField.setLocation(135,30);
		serDespField.setFont(InfoPanel.defaultFt);
		serDespField.setSelectionColor(InfoPanel.defTitleLineCr);
		add(serDespField,4);

		serModyField = new EditorField();
		serModyField.setSize(270,25);
		serModyField.setLocation(135,60);
		serModyField.setFont(InfoPanel.defaultFt);
		serModyField.setSelectionColor(InfoPanel.defTitleLineCr);
		add(serModyField,5);
		serSopCField = new SopClassEditorEx();
		serSopCField.setSize(270,25);
		serSopCField.setLocation(135,90);
		serSopCField.setFont(InfoPanel.defaultFt);
		serSopCField.setSelectionColor(InfoPanel.defTitleLineCr);
		add(serSopCField,6);

		serBodyField = new EditorField();
		serBodyField.setSize(270,25);
		serBodyField.setLocation(135,120);
		serBodyField.setFont(InfoPanel.defaultFt);
		serBodyField.setSelectionColor(InfoPanel.defTitleLineCr);
		add(serBodyField,7);
	}
	

	public void cleanPanel()
	{
		serDespField.setText(null);
		serModyField.setText(null);
		serSopCField.setText(null);
		serBodyField.setText(null);
		// This assigns a new array, so any originals stored in fieldValue from outside are
		// discarded. The filedEdited flags are not reset here.
		fieldValue = new String[]{"[0x0008][0x103e]","[0x0008][0x0060]","[0x0008][0x0016]","[0x0018][0x0015]"};
	}

	/**
	 * Returns "PAS" if any field counts as edited and "NOC" if none does. If the user declines to
	 * blank a field, it returns a prompt message and moves focus to that editor, and the later
	 * fields are not examined. All four blocks follow the same rules.
	 */
	private String verifySeriesDetail()
	{
		boolean edited = false;
		String s = null;

		s = serDespField.getText();
		// Example: with original "CT HEAD", the text "CT HEAD" sets no flag, "MR HEAD" sets the
		// flag, and an empty text opens a confirmation dialog.
		if((fieldValue[0] != null) && !(fieldValue[0].length() == 0)) {	//org is not blank
			if((s != null) && !(s.equals(""))) { //changed to non-blank
				if(s.equals(fieldValue[0]) == false) {
					edited = true;
					filedEdited[0] = true;
				}
			} else {											//change to blank
				// showConfirmDialog offers Yes, No and Cancel, and OK_OPTION has the same value as
				// YES_OPTION. So only Yes accepts the blank, while No or Cancel aborts validation.
				if(JOptionPane.showConfirmDialog(this,"Would you like to change the series description to blank?")
						== JOptionPane.OK_OPTION)
				{
					edited = true;
					filedEdited[0] = true;
  				} else {
    				serDespField.requestFocusInWindow();
					return "Please enter series description";
				}
			}
		} else {	//orginal is blank
			// With a blank original, any non-blank text counts as an edit and no dialog is shown.
			if(s != null && !(s.equals(""))) {
				edited = true;
				filedEdited[0] = true;
			} else {
				filedEdited[0] = false;
			}
		}
		s = serModyField.getText();
		if(fieldValue[1] != null && !(fieldValue[1].length() == 0)) { //org is not blank
			if((s != null) && !(s.equals(""))) {	//change to none-blank
				if(s.equals(fieldValue[1]) == false) {
					edited = true;
					filedEdited[1] = true;
				}
			} else {								//change to blank !
				if(JOptionPane.showConfirmDialog(this,"Would you like to change the modality to blank?")
						== JOptionPane.OK_OPTION)
				{
					edited = true;
					filedEdited[1] = true;
  				} else {
    				serModyField.requestFocusInWindow();
					return "Please enter modality";
				}
			}
		} else {
			if(s != null && !(s.equals(""))) {
				edited = true;
				filedEdited[1] = true;
			} else {
				filedEdited[1] = false;
			}
		}

		s = serSopCField.getText();
		if(fieldValue[2] != null && !(fieldValue[2].length() == 0)) { //org is not blank
			if((s != null) && !(s.equals(""))) {	//change to none-blank
				if(s.equals(fieldValue[2]) == false) {
					edited = true;
					filedEdited[2] = true;
				}
			} else {
				if(JOptionPane.showConfirmDialog(this,"Would you like to change the SOP class to blank?")
						== JOptionPane.OK_OPTION)
				{
					edited = true;
					filedEdited[2] = true;
  				} else {
    				serSopCField.requestFocusInWindow();
					return "Please select or enter SOP class ID";
				}
			}
		} else {						//org is blank
			if(s != null && !(s.equals(""))) {
				edited = true;
				filedEdited[2] = true;
			} else {
				filedEdited[2] = false;
			}
		}

		s = serBodyField.getText();
		if(fieldValue[3] != null && !(fieldValue[3].length() == 0)) {//org is none-blank
			if((s != null) && !(s.equals(""))) {
				if(s.equals(fieldValue[3]) == false) {
					edited = true;
					filedEdited[3] = true;
				}
			} else {
				if(JOptionPane.showConfirmDialog(this,"Would you like to change the examed body part to blank?")
						== JOptionPane.OK_OPTION)
				{
					edited = true;
					filedEdited[3] = true;
  				} else {
    				serBodyField.requestFocusInWindow();
					return "Please enter examed body part";
				}
			} 
		} else {
			if(s != null && !(s.equals(""))) {
				edited = true;
				filedEdited[3] = true;
			} else {
				filedEdited[3] = false;
			}
		}
		s = null;
		// Reaching this point means no blanking request was declined.
		if(edited) {
			return "PAS";
		} else {
			return "NOC";
		}
	}

	/**
	 * Writes the editor texts under the tag keys for the flagged fields only, leaving other
	 * entries of h untouched.
	 */
	private void getSeriesDetail(Hdr h)
	{
		if(filedEdited[0])
			h.put("[0x0008][0x103e]",serDespField.getText());
		if(filedEdited[1])
			h.put("[0x0008][0x0060]",serModyField.getText());
		if(filedEdited[2])
			h.put("[0x0008][0x0016]",serSopCField.getText());
		if(filedEdited[3])
			h.put("[0x0018][0x0015]",serBodyField.getText());
	}


	public void setPanelValues(String[] x)
	{
		// x must hold at least four entries. A null entry keeps that editor's current text, and
		// fieldValue is not changed here.
		if(x[0] != null) serDespField.setText(x[0]);
		if(x[1] != null) serModyField.setText(x[1]);
		if(x[2] != null) serSopCField.setText(x[2]);
		if(x[3] != null) serBodyField.setText(x[3]);
	}

	public boolean addEditorListener(EditorListener el)
	{
		if(listeners == null)
			listeners = new Vector();

		return listeners.add(el);
	}

	public boolean removeEditorListener(EditorListener el)
	{
		if(listeners == null)
			return false;

		return listeners.remove(el);
	}


	public void setBgColor(Color clr)
	{
		super.setBgColor(clr);
	}

	public void paint(Graphics g)
	{
		super.paint(g);
	}

	public void setHeaderValue(Hdr h)
	{
		// Depends on the flags set by a prior isValidated call.
		getSeriesDetail(h);
	}

	public String isValidated()
	{
		// Shows modal dialogs when a non-blank original has been cleared, so it runs on the
		// calling thread and blocks until the user answers.
		return verifySeriesDetail();
	}
}
