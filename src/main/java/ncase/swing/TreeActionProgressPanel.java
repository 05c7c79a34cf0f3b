/*
 * Shows running counts of organisation tree changes as label pairs: one for most sites, one for
 * practices and referral groups, one for referrers, plus an optional cancel button. Tree events
 * bump the first two counts, while gpsAdded and gpsDeleted add to the third. The last two rows
 * stay hidden until their count becomes positive. With no layout manager, doLayout places every
 * child by hand.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;

/**
 * Shows cumulative progress counts for site addition and
 * deletion in the Organization Tree, with an optional
 * cancel button.
 */
public class TreeActionProgressPanel extends JPanel 
			implements OrgTreeListener {


	private JLabel action, totalActions;
	
	private JLabel gps, gpActions;
	private JLabel groups, groupActions;
	private JButton cancelb;
	/**
	 * Counters only ever grow; each is shown in the label beside its heading.
	 */
	private int total;
	private int groupTotal;
	private int gptotal;
	
	public TreeActionProgressPanel(String headerTag, 
								   ActionListener list) {
		setLayout(null);
		Font head = new Font("Arial", Font.BOLD, 14);
		action = new JLabel(headerTag + " " + 
			NCaseUI.getTranslation("PCTs, Trusts & Hospitals")+":");
		action.setFont(head);
		add(action);
		totalActions = new JLabel("0");
		totalActions.setFont(head);
		add(totalActions);
		groups = new JLabel(headerTag + " " + 
			NCaseUI.getTranslation("Practices & Referral Groups")+":");
		groups.setFont(head);
		groups.setVisible(false);
		add(groups);
		groupActions = new JLabel("0");
		groupActions.setFont(head);
		groupActions.setVisible(false);
		add(groupActions);
		
		gps = new JLabel(headerTag + " " + 
			NCaseUI.getTranslation("Referrers")+":");
		gps.setFont(head);
		gps.setVisible(false);
		add(gps);
		gpActions = new JLabel("0");
		gpActions.setFont(head);
		gpActions.setVisible(false);
		add(gpActions);
	
		Thumbnail cth = new Thumbnail(NCaseUI.getIcon("cancelperson.gif"));
		cth.setPreferredSize(new Dimension(32, 32));
		// Text is centred under the 32x32 icon; the disabled icon is a second Thumbnail of the
		// same image marked disabled.
		cancelb = new JButton("Cancel", cth);
		cancelb.setActionCommand("cancel");
		cancelb.setHorizontalTextPosition(SwingConstants.CENTER);
		cancelb.setVerticalTextPosition(SwingConstants.BOTTOM);
		Thumbnail disth = new Thumbnail(NCaseUI.getIcon("cancelperson.gif"));
		disth.setPreferredSize(new Dimension(32, 32));
		disth.setEnabled(false);
		cancelb.setDisabledIcon(disth);
		// Without a listener the button is hidden, since pressing it would do nothing.
		if (list != null) {
			cancelb.addActionListener(list);
		}
		else {
			cancelb.setVisible(false);
		}
		add(cancelb);
	}
	
	public Dimension getPreferredSize() {
		return new Dimension(400, 150);
	}
	
	/** OrgTreeListener */
	
	 public void organizationUpdate(OrgTreeEvent ev) {
		SiteInfo site = ev.getSiteInfo();
		// Site types 3 and 10 are counted as practices & referral groups
		if (site.siteType == 3 ||
			site.siteType == 10) {
			groupTotal++;
			groupActions.setText(""+groupTotal);
			if (groupTotal > 0 && (! groupActions.isVisible())) {
				groups.setVisible(true);
				groupActions.setVisible(true);
			}
		} else {
			// Every other site type goes to the first row, which is always visible.
			total++;
			totalActions.setText(""+total);
		}
	}
	
	public void gpsDeleted(SiteInfo site, int done) {
		// Here done is a batch size, so one call with done 5 moves the referrer count from 2 to 7;
		// additions and deletions share this one total.
		gptotal+=done;
		gpActions.setText(""+gptotal);
		if (gptotal > 0 && (! gpActions.isVisible())) {
				gps.setVisible(true);
				gpActions.setVisible(true);
		}
	}
	
	public void gpsAdded(SiteInfo site, int done) {
		gptotal+=done;
		gpActions.setText(""+gptotal);
		if (gptotal > 0 && (! gpActions.isVisible())) {
				gps.setVisible(true);
				gpActions.setVisible(true);
		}
	}
	
	public void setAbortEnabled(boolean enable) {
		cancelb.setEnabled(enable);
	}
		
	public void doLayout() {
		// Lay out label rows top-left
		Dimension sz = getSize();
		int yPos = 20;
		int xPos = 8;
		// Each row puts a label at x 8 and its count 2 pixels after the label's width; rows drop
		// by the count's height plus 8, so with 17-pixel labels they start at y 20, 45 and 70,
		// hidden rows included.
		Dimension tsz = action.getPreferredSize();
		action.setBounds(xPos, yPos, tsz.width, tsz.height);
		xPos+=tsz.width+2;
		tsz = totalActions.getPreferredSize();
		totalActions.setBounds(xPos, yPos, tsz.width, tsz.height);
		yPos+=8+tsz.height;
		xPos = 8;
		tsz = groups.getPreferredSize();
		groups.setBounds(xPos, yPos, tsz.width, tsz.height);
		xPos+=tsz.width+2;
		tsz = groupActions.getPreferredSize();
		groupActions.setBounds(xPos, yPos, tsz.width, tsz.height);
		yPos+=8+tsz.height;
		xPos = 8;
		tsz = gps.getPreferredSize();
		gps.setBounds(xPos, yPos, tsz.width, tsz.height);
		xPos+=tsz.width+2;
		tsz = gpActions.getPreferredSize();
		gpActions.setBounds(xPos, yPos, tsz.width, tsz.height);
		
		// Position the cancel button bottom right
		tsz = cancelb.getPreferredSize();
		cancelb.setBounds(sz.width-(tsz.width+2), 
						  sz.height-(tsz.height+2), 
			tsz.width, tsz.height);
	}
}
