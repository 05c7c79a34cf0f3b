/*
 * Shows four patient captions and their values in two fixed-position columns on a null layout. The
 * constructor builds the captions and sizes the caption column from an estimated text width. Each
 * setter stores a value and may widen the value column. doLayout then places the rows and sizes
 * the panel from those widths, so the setters must run before the next layout pass for new widths
 * to show.
 */
package ncase.forms.postproc;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

public class PatientDetailsPanel extends JPanel {
	/**
	 * The four plain-named labels are the right-aligned captions in the left column, and the four
	 * "Field" labels beside them hold the values.
	 */
	private   JLabel   lblName;
	private   JLabel     lblDoB;
	private   JLabel     patID;
	private   JLabel  lblGender;
	private   JLabel   lblNameField;
	private   JLabel     lblDoBField;
	private   JLabel     patIDField;
	private   JLabel  lblGenderField;

	static private Font FNT_LBL    = new Font("Arial", Font.BOLD | Font.ITALIC, 16);

	/**
	 * maxLength is the widest caption estimate and also the x offset of the value column, while
	 * maxFieldLength starts at 0 and is only ever raised, by the four setters, so it never shrinks
	 * when a shorter value replaces a longer one.
	 */
	private   int   maxLength;
	private   int   maxFieldLength = 0;
	private   int   lblHeight;
	private   int   avWid;

	public PatientDetailsPanel() {
		super();

		setLayout(null);
		setBackground(Color.white);
		// Widths are estimated as avWid times the character count rather than measured per string,
		// and every caption and value width below reuses this one number.
		avWid = getAverageFontWidthMetric(FNT_LBL);

		lblName = new JLabel();
			String strNam = NCaseUI.getTranslation("Name") + " : ";
			int    avWidNam = avWid * strNam.length();
			// Example: if avWid is 9 and the translation returns "Name", "Name : " has 7
			// characters, so the estimate is 63 px, and the rows are the font height plus 2 tall.
			lblHeight = getFontMetrics(FNT_LBL).getHeight() + 2;
			maxLength = avWidNam;
			lblName.setText(strNam);
			lblName.setFont(FNT_LBL);
			lblName.setHorizontalAlignment(JLabel.RIGHT);
			lblName.setForeground(Color.darkGray);

		lblDoB = new JLabel();
			String strDoB = NCaseUI.getTranslation("Date of Birth") + " : ";
			int    avWidDoB = avWid * strDoB.length();
			if (avWidDoB > maxLength)
				maxLength = avWidDoB;
			lblDoB.setText(strDoB);
			lblDoB.setFont(FNT_LBL);
			lblDoB.setHorizontalAlignment(JLabel.RIGHT);
			lblDoB.setForeground(Color.darkGray);

		patID  = new JLabel();
			String strID;
			// The caption becomes "NHS Number" only when NCaseUI.isGB() is true and
			// "ris.primaryid.usenhs" is true or unset; otherwise it is the translated "Patient
			// ID".
			if( NCaseUI.isGB() && NCaseUI.getBoolean("ris.primaryid.usenhs", true) )
				strID = "NHS Number : ";
			else
				strID = NCaseUI.getTranslation("Patient ID") + " : ";
			int    avWidID = avWid * strID.length();
			if (avWidID > maxLength)
				maxLength = avWidID;
			patID.setText(strID);
			patID.setFont(FNT_LBL);
			patID.setHorizontalAlignment(JLabel.RIGHT);
			patID.setForeground(Color.darkGray);

		lblGender = new JLabel();
			String strGen = NCaseUI.getTranslation("Gender") + " : ";
			int    avWidGen = avWid * strGen.length();
			if (avWidGen > maxLength)
				maxLength = avWidGen;
			lblGender.setText(strGen);
			lblGender.setFont(FNT_LBL);
			lblGender.setHorizontalAlignment(JLabel.RIGHT);
			lblGender.setForeground(Color.darkGray);

		lblNameField = new JLabel();
			lblNameField.setFont(FNT_LBL);
			lblNameField.setForeground(Color.darkGray);

		lblDoBField = new JLabel();
			lblDoBField.setFont(FNT_LBL);
			lblDoBField.setForeground(Color.darkGray);

		patIDField = new JLabel();
			patIDField.setFont(FNT_LBL);
			patIDField.setForeground(Color.darkGray);

		lblGenderField = new JLabel();
			lblGenderField.setFont(FNT_LBL);
			lblGenderField.setForeground(Color.darkGray);

		// The value labels get width 0 here because no setter has run yet; doLayout resizes them
		// once values are known.
		lblName       .setSize(this.maxLength    , this.lblHeight);
		lblDoB        .setSize(this.maxLength    , this.lblHeight);
		patID         .setSize(this.maxLength    , this.lblHeight);
		lblGender     .setSize(this.maxLength    , this.lblHeight);
		lblNameField  .setSize(this.maxFieldLength, this.lblHeight);
		lblDoBField   .setSize(this.maxFieldLength, this.lblHeight);
		patIDField    .setSize(this.maxFieldLength, this.lblHeight);
		lblGenderField.setSize(this.maxFieldLength, this.lblHeight);

		add(lblName       );
		add(lblDoB        );
		add(patID         );
		add(lblGender     );
		add(lblNameField  );
		add(lblDoBField   );
		add(patIDField    );
		add(lblGenderField);
	}

	/**
	 * Sums the advance widths that FontMetrics.getWidths() reports and divides by one more than
	 * the array length, in integer division, to get one width per character.
	 */
	private int getAverageFontWidthMetric(Font fnt) {
		int iSum = 0;
		int[] iWidths = getFontMetrics(fnt).getWidths();

		for (int i = 0; i < iWidths.length; i++)
			iSum += iWidths[i];

		return (iSum / (iWidths.length+1));
	}

	/**
	 * Rows start at (10, 10) and step down by lblHeight + 5, with each value at its caption's x
	 * plus maxLength; with lblHeight 21 the rows sit at y = 10, 36, 62 and 88.
	 */
	public void doLayout() {
		lblNameField  .setSize(this.maxFieldLength, this.lblHeight);
		lblDoBField   .setSize(this.maxFieldLength, this.lblHeight);
		patIDField    .setSize(this.maxFieldLength, this.lblHeight);
		lblGenderField.setSize(this.maxFieldLength, this.lblHeight);

		lblName       .setLocation(10, 10);
		lblNameField  .setLocation(lblName    .getLocation().x + this.maxLength, lblName    .getLocation().y);
		lblDoB        .setLocation(lblName    .getLocation().x, lblName    .getLocation().y + this.lblHeight + 5);
		lblDoBField   .setLocation(lblDoB     .getLocation().x + this.maxLength, lblDoB     .getLocation().y);
		patID         .setLocation(lblDoB     .getLocation().x, lblDoB     .getLocation().y + this.lblHeight + 5);
		patIDField    .setLocation(patID      .getLocation().x + this.maxLength, patID      .getLocation().y);
		lblGender     .setLocation(patID      .getLocation().x, patID      .getLocation().y + this.lblHeight + 5);
		lblGenderField.setLocation(lblGender  .getLocation().x + this.maxLength, lblGender  .getLocation().y);

		// The panel sizes itself with a 10 px margin on each side, so PostProcessingPanel.doLayout
		// can place the next panel to its right from this size.
		setSize(maxLength + maxFieldLength + 20, (this.lblHeight+5)*4 + 15);
	}

	public void setPatNam(String strNam) {
		// Only the name width gets an extra 40 px, so a name sets a larger column than a date of
		// the same length.
		int    avWidNamFld = avWid * strNam.length() + 40;
		lblNameField.setText(strNam);
		if (avWidNamFld > this.maxFieldLength)
			this.maxFieldLength = avWidNamFld;
	}


	/**
	 * Like the other setters, this only updates text and the width estimate, and the new width
	 * takes effect on the next doLayout.
	 */
	public void setPatDOB(String strDoB) {
		int    avWidDoBFld = avWid * strDoB.length();
		lblDoBField.setText(strDoB);
		if (avWidDoBFld > this.maxFieldLength)
			this.maxFieldLength = avWidDoBFld;
	}


	public void setPatID(String patNum) {
		int    avWidIDFld = avWid * patNum.length();
		patIDField.setText(patNum);
		if (avWidIDFld > this.maxFieldLength)
			this.maxFieldLength = avWidIDFld;
	}

	public void setPatGender(String strGen) {
		int    avWidGenFld = avWid * strGen.length();
		lblGenderField.setText(strGen);
		if (avWidGenFld > this.maxFieldLength)
			this.maxFieldLength = avWidGenFld;
	}
}
