/*
 * A white panel with four checkboxes, Post, Email, SMS and Fax, each with an icon label centred
 * above it. The two arrays hold the checkboxes and icon labels in the same order, so index i of
 * one belongs with index i of the other. Layout is by hand: doLayout spreads the four
 * 50-pixel-wide boxes with equal gaps. Each checkbox's font is switched to one that can show its
 * translated caption whenever the captions change. Callers can register one ActionListener on all
 * boxes and tick or clear them together.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.tree.Thumbnail;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class DispatchChooserPanel extends JPanel implements LocaleListener {
	/**
	 * Post, Email, SMS and Fax at indexes 0 to 3; lblLabels uses the same order.
	 */
	private JCheckBox[] chkBoxes;
	protected JCheckBox chkPost, chkEmail, chkSMS, chkFax;
	private JLabel[] lblLabels;
	private JLabel lblPost, lblEmail, lblSMS, lblFax;
	private Font preferredFont;

	public DispatchChooserPanel() {
		this.setLayout(null);
		this.setBackground(Color.white);

		preferredFont = new Font("Arial", Font.PLAIN, 12);
		
		chkPost = new JCheckBox(NCaseUI.getTranslation("Post"));
		chkEmail = new JCheckBox(NCaseUI.getTranslation("Email"));
		chkSMS = new JCheckBox(NCaseUI.getTranslation("SMS"));
		chkFax = new JCheckBox(NCaseUI.getTranslation("Fax"));

		chkBoxes = new JCheckBox[4];
		chkBoxes[0] = chkPost;
		chkBoxes[1] = chkEmail;
		chkBoxes[2] = chkSMS;
		chkBoxes[3] = chkFax;
		
		// Must run after the array is filled, since checkFont walks chkBoxes.
		this.checkFont();

		Thumbnail thPost = new Thumbnail(NCaseUI.getIcon("message.gif"));
		Thumbnail thEmail = new Thumbnail(NCaseUI.getIcon("email.gif"));
		Thumbnail thSMS = new Thumbnail(NCaseUI.getIcon("annotatelabel.gif"));
		Thumbnail thFax = new Thumbnail(NCaseUI.getIcon("fax.gif"));
		thPost.setPreferredSize(new Dimension(30,30));
		thEmail.setPreferredSize(new Dimension(30,30));
		thSMS.setPreferredSize(new Dimension(30,30));
		thFax.setPreferredSize(new Dimension(30,30));
		lblPost = new JLabel(thPost);
		lblEmail = new JLabel(thEmail);
		lblSMS = new JLabel(thSMS);
		lblFax = new JLabel(thFax);

		lblLabels = new JLabel[4];
		lblLabels[0] = lblPost;
		lblLabels[1] = lblEmail;
		lblLabels[2] = lblSMS;
		lblLabels[3] = lblFax;

		for(int intI=0;intI<chkBoxes.length;intI++) {
			chkBoxes[intI].setHorizontalAlignment(SwingConstants.CENTER);
			chkBoxes[intI].setVerticalAlignment(SwingConstants.CENTER);
			// Text sits centred below the check mark, so each box forms a column under its icon.
			chkBoxes[intI].setHorizontalTextPosition(SwingConstants.CENTER);
			chkBoxes[intI].setVerticalTextPosition(SwingConstants.BOTTOM);
			chkBoxes[intI].setForeground(Color.black);
			chkBoxes[intI].setBackground(Color.white);
			chkBoxes[intI].setFocusable(false);
			this.add(chkBoxes[intI]);
		}
		
		for(int intI=0;intI<lblLabels.length;intI++) {
			Icon icoHolder = lblLabels[intI].getIcon();
			// Each label is sized to its icon here because doLayout only sets locations and reads
			// these sizes.
			lblLabels[intI].setSize(icoHolder.getIconWidth(),icoHolder.getIconHeight());
			this.add(lblLabels[intI]);
		}
	}

	public void updateUILocale() {
		chkPost.setText(NCaseUI.getTranslation("Post"));
		chkEmail.setText(NCaseUI.getTranslation("EMail"));
		chkSMS.setText(NCaseUI.getTranslation("SMS"));
		chkFax.setText(NCaseUI.getTranslation("Fax"));
		this.checkFont();
	}

	/**
	 * canDisplayUpTo returns -1 when the whole string can be drawn, or else the index of the first
	 * character that cannot. Any value of 0 or more therefore asks NCaseUI for a font that can
	 * show the text, starting from the Arial default each time.
	 */
	private void checkFont() {
		for(int intX=0;intX<chkBoxes.length;intX++) {
			Font fntCurrent = preferredFont;
			String strText = chkBoxes[intX].getText();
			// switch to a font that can display the translated text
			if(fntCurrent.canDisplayUpTo(strText) >= 0) {
				fntCurrent = NCaseUI.getCapableFont("letter.field.font",strText,fntCurrent);
			}
			chkBoxes[intX].setFont(fntCurrent);
		}
	}

	public Dimension getPreferredSize() {
		// Width is the sum of the four icon widths. Height is an icon, one checkbox and 30 pixels
		// for the 10-pixel top margin and spacing.
		return new Dimension(lblPost.getPreferredSize().width + lblEmail.getPreferredSize().width + lblSMS.getPreferredSize().width + lblFax.getPreferredSize().width,lblFax.getPreferredSize().height + chkFax.getPreferredSize().height + 30);
	}

	protected void setAllSelected(boolean blnStatus) {
		for(int intI=0;intI<chkBoxes.length;intI++) {
			chkBoxes[intI].setSelected(blnStatus);
		}
	}

	public void addAcListeners(ActionListener acLis) {
		for(int intI=0;intI<chkBoxes.length;intI++) {
			chkBoxes[intI].addActionListener(acLis);
		}
	}

	public void doLayout() {
		// The four boxes take 4 × 50 = 200 pixels, and what is left is split into five equal gaps.
		// At width 400 the gap is 40, so boxes start at x = 40, 130, 220 and 310. A width under
		// 200 gives a gap of 0, and the boxes then sit side by side from x = 0.
		int intX = 0, intHGap = (this.getSize().width - 200)/5;
		if(intHGap < 0) intHGap = 0;
		intX = intHGap;

		for(int intI=0;intI<chkBoxes.length;intI++) {
			// Each box sits just below its icon, which is placed at y = 10.
			chkBoxes[intI].setBounds(intX,lblLabels[intI].getSize().height+10,50,35);
			// Centres the icon over its box: box x + 25 − half the icon width.
			lblLabels[intI].setLocation(chkBoxes[intI].getLocation().x + chkBoxes[intI].getSize().width/2 - lblLabels[intI].getSize().width/2,10);
			intX += (intHGap + 50);
		}
	}
}
