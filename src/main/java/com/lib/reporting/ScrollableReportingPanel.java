/*
 * Wraps a ReportingPanel as its viewport view and passes data and listener calls to it.
 * setPanelSize compares the panel's minimum size with the space given, then picks scrollbar
 * policies and the view's size.
 */
package com.lib.reporting;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ScrollableReportingPanel extends JScrollPane {

	public ScrollableReportingPanel(Dimension d) {
		super(new ReportingPanel(d));
		this.setSize(d);
	}

	public void setPanelSize(Dimension d) {
		this.setSize(d);
		Dimension minimumSize = getReportView().getMinimumSize();
		// The 24-pixel margin makes the vertical bar appear slightly before the view strictly
		// overflows. For example, with d 512x768 and minimum 500x900, 900 > 744, so the vertical
		// bar is forced on. The width left beside the bar decides the horizontal policy.
		if (minimumSize.height > d.height - 24) {
			this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			int vsbw = 0;
			JScrollBar vsb = this.getVerticalScrollBar();
			if (vsb != null) {
				vsbw = vsb.getPreferredSize().width;
			}
			if (minimumSize.width > d.width - vsbw) {
				this
						.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
				getReportView().setPanelSize(minimumSize);
			} else {
				this
						.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				getReportView().setPanelSize(new Dimension(d.width - vsbw, minimumSize.height));
			}
		} else if (minimumSize.width > d.width) {
			this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			int hsbh = 0;
			JScrollBar hsb = this.getHorizontalScrollBar();
			if (hsb != null) {
				hsbh = hsb.getPreferredSize().height;
			}
			getReportView().setPanelSize(new Dimension(minimumSize.width, d.height - hsbh));
		} else {
			this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			getReportView().setPanelSize(d);
		}
	}

	public void setDataSet(Vector ds) {
		getReportView().setDataSet(ds);
	}

	public boolean addReportingListener(ReportingListener l) {
		return getReportView().addReportingListener(l);
	}

	public boolean removeReportingListener(int idx) {
		return getReportView().removeReportingListener(idx);
	}

	public boolean removeReportingListener(ReportingListener l) {
		return getReportView().removeReportingListener(l);
	}

	/**
	 * The cast holds because the constructor set a ReportingPanel as the view.
	 */
	public ReportingPanel getReportView() {
		return (ReportingPanel) this.getViewport().getView();
	}
}
