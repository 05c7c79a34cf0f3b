package com.lib.reporting;

import com.jaltetia.client.report.ReportCompleteListener;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.swing.SplashPage;
import ncase.util.DataFile;
import ncase.util.NCaseUI;

/**
 * The main reporting panel, which consists of three parts: <BR>
 * 1. reportingPanel: the left half panel; 2. splashPage: shown within the second
 * half panel; 3. imagePanel: the entire second half panel, embedding splashPage.<BR>
 * 
 * It also has a glassPanel covering the whole panel, which is shown while a rendered
 * RTF report is open and passes its mouse events to the report view.<BR><BR>
 * 
 * the reportingPanel is scrollable but the others cannot.<BR>
 */
public class Reporting extends javax.swing.JPanel implements ReportingListener
{
	// for RTF rendering only
	private ReportCompleteListener rcl = null;
	/**
	 * Passed through unchanged as the destination argument of reportCompleted; this class never
	 * reads it otherwise.
	 */
	private String reportDestination = null;
	/**
	 * Holds the rendered report until ClosingThread hands it to the listener, which it does only
	 * while this is non-null.
	 */
	private StructuredReport finalsr = null;
	private boolean saveRequired;

	private static final long serialVersionUID = 20070717104949L;

	private Dimension dimension;

	private ScrollableReportingPanel reportingPanel;
	private JPanel imagePanel;
	private SplashPage splashPage;

	private GlassPanel glassPanel;

	public Reporting() {
		// Default size is 1024x768, so the left reporting half gets 512 pixels and the image half
		// the other 512.
		this.dimension = new Dimension(1024, 768);
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		// Null layout: every child is placed by hand here and in setPanelSize, so any new child
		// needs its own size and location.
		this.setLayout(null);

		setupPanel();
	}

	public Reporting(Dimension d) {
		this.dimension = d;
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		this.setLayout(null);

		setupPanel();
	}

	private void setupPanel() {
		// Integer halving puts any odd pixel in the right half, e.g. width 1025 gives 512 on the
		// left and 513 for imagePanel.
		Dimension reportingDimension = new Dimension(this.dimension.width / 2,
				this.dimension.height);
		reportingPanel = new ScrollableReportingPanel(reportingDimension);
		reportingPanel.setLocation(0, 0);
		reportingPanel.addReportingListener(this);

		// One pixel smaller than the panel in each direction, e.g. 1023x767 for the default size.
		glassPanel = new GlassPanel(this, new Dimension(this.dimension.width - 1,
				this.dimension.height - 1));
		glassPanel.setLocation(0, 0);
		// Clicks on the glass panel reach the report view through this listener, so the view still
		// gets mouse events while the glass covers it.
		glassPanel.addMouseListener(reportingPanel.getReportView());
		// Hidden until a rendered report is on screen; reportComplete shows it and ClosingThread
		// hides it again.
		glassPanel.setVisible(false);

		splashPage = new SplashPage();
		splashPage.setPreferredSize(new Dimension(this.dimension.width
				- reportingDimension.width, this.dimension.height));
		splashPage.setLocation(0, 0);
		imagePanel = new JPanel();
		imagePanel.setSize(new Dimension(this.dimension.width
				- reportingDimension.width, this.dimension.height));

		imagePanel.setPreferredSize(new Dimension(this.dimension.width
				- reportingDimension.width, this.dimension.height));
		imagePanel.setMaximumSize(new Dimension(this.dimension.width
				- reportingDimension.width, this.dimension.height));
		imagePanel.setMinimumSize(new Dimension(this.dimension.width
				- reportingDimension.width, this.dimension.height));
		imagePanel.setLocation(reportingDimension.width, 0);
		imagePanel.setLayout(null);
		// Index 0 is the topmost slot, so with a null layout it decides what paints on top.
		imagePanel.add(splashPage, 0);

		// Index 0 keeps the glass panel above the reporting and image panels, so while visible it
		// covers both.
		this.add(glassPanel, 0);
		this.add(reportingPanel, 1);
		this.add(imagePanel, 2);
	}

	/**
	 * Every layout pass sizes the children again from this panel's current size.
	 */
	public void doLayout() {
		setPanelSize(getSize());
	}

	public void setPanelSize(Dimension d) {
		this.dimension = d;
		this.setSize(this.dimension);
		Dimension reportingDimension = new Dimension(this.dimension.width / 2,
				this.dimension.height);
		reportingPanel.setPanelSize(reportingDimension);
		glassPanel.setPanelSize(new Dimension(this.dimension.width - 1, this.dimension.height - 1));
		// Width is what is left after the reporting half, so both halves always add up to the full
		// width.
		splashPage
				.setSize(new Dimension(this.dimension.width - reportingDimension.width,
						this.dimension.height));
		imagePanel
				.setSize(new Dimension(this.dimension.width - reportingDimension.width,
						this.dimension.height));
		imagePanel.setLocation(reportingDimension.width, 0);
	}

	/**
	 * To set the dataset already known to the report panel.
	 * 
	 * @param set the vector of datasets
	 */
	public void setDataSet(Vector set) {
		reportingPanel.setDataSet(set);
		/*
		 * the splashPage only gets the datasets which are not structured reports
		 */
		Vector sr = new Vector();
		// A null or empty set gives the splash page an empty vector, not null.
		if (set != null && set.size() > 0) {
			for (int i = 0; i < set.size(); i++) {
				DataFile ds = (DataFile) set.elementAt(i);
				// Reads the Modality tag; a dataset without it yields "" and is kept.
				String modal = ds.getString("[0x0008][0x0060]", "");
				if (!"SR".equals(modal)) {
					sr.addElement(ds);
				}
			}
		}
		splashPage.setDataSet(sr, true);
	}

	/**
	 * To set the ReportCompleteListener to be called back when a report completes.
	 * 
	 * @param l the preferred ReportCompleteListener
	 */
	public void setReportCompleteListener(ReportCompleteListener l) {
		this.rcl = l;
	}

	/**
	 * To set the destination of the report, which is not used here but passed through
	 * to the ReportCompleteListener.
	 * 
	 * @param s the destination of the report
	 */
	public void setReportDestination(String s) {
		this.reportDestination = s;
	}

	public SplashPage getReportSplash() {
		return this.splashPage;
	}

	/**
	 * With needRTF set and a successful render, the listener is called later by ClosingThread and
	 * this method returns early. In every other case it is called here at once.
	 */
	public void reportComplete(StructuredReport sr, boolean needRTF, boolean save) {
		if (needRTF) {
			boolean result = false;
			String template;
			// The CPD flag is written as "true" or "false" by ReportingObj.getSR, and it picks
			// which template is used.
			if (sr.getBoolean("SR.CPD")) {
				template = new StringBuffer().append(NCaseUI.getServer()).append("/templates/cpd.rtf")
						.toString();
			} else {
				template = new StringBuffer().append(NCaseUI.getServer()).append("/templates/report.rtf")
						.toString();
			}
			try {
				result = RTFRender.rendingRTF(sr, template, true);
			} catch (FileNotFoundException ex) {
				// A missing or unreadable template only prints a message; result stays false and
				// the report still goes to the listener below.
				System.out
						.println(new StringBuffer()
								.append("Reporting cannot find the template:").append(template)
								.toString());
			} catch (IOException ex) {
				System.out.println(new StringBuffer().append("Reporting template error(").append(
						template).append("):").append(ex).toString());
			}

			if (result) {
				this.finalsr = sr;
				this.saveRequired = save;
				// The glass panel is shown before the thread is started; the thread hides the
				// panel once rendering ends.
				glassPanel.setVisible(true);
				new ClosingThread(this).start();
				return;
			}
		}

		if (rcl != null) {
			// The source passed here is this panel, while ClosingThread passes the thread itself.
			rcl.reportCompleted(this, reportDestination, sr, save);
		}
	}

	/*
	 * Glass panel
	 */
	private static class GlassPanel extends JPanel {

		private static final long serialVersionUID = 20070807125303L;
		private Dimension dimension;
		private JLabel noteLabel;
		private final Reporting reporting;

		public GlassPanel(Reporting r, Dimension d) {
			this.reporting = r;
			this.dimension = d;
			this.setSize(dimension);
			this.setPanelSize(dimension);
			this.setMaximumSize(dimension);
			this.setMinimumSize(dimension);
			this.setLayout(null);
			this.setOpaque(true);

			this.setBackground(DataBag.REP_CR_GLASS);

			noteLabel = new JLabel("close the report after printing");
			noteLabel.setHorizontalAlignment(JLabel.CENTER);
			noteLabel.setForeground(DataBag.REP_CR_GLASS_TXT);
			// The label is 40 pixels tall and sits 50 pixels above centre, e.g. y=333 for height
			// 767.
			noteLabel.setSize(dimension.width, 40);
			noteLabel.setFont(DataBag.REP_FT_S16_B);
			noteLabel.setLocation(0, dimension.height / 2 - 50);
			this.add(noteLabel, 0);
		}

		private void setPanelSize(Dimension d) {
			this.dimension = d;
			this.setSize(dimension);

			// setPanelSize runs from the constructor before noteLabel is made, so the null check
			// is needed there.
			if (noteLabel != null) {
				noteLabel.setSize(dimension.width, 40);
				noteLabel.setLocation(0, dimension.height / 2 - 50);
			}
		}
	}

	private static class ClosingThread extends Thread {
		private final Reporting reporting;

		private ClosingThread(Reporting r) {
			this.reporting = r;
		}

		/**
		 * Polls RTFRender.isBusy() every 100 ms. If IllegalThreadStateException is thrown, it waits one
		 * second and runs the whole wait again.
		 */
		public void run() {
			/*
			 * Wait until the job in RTFRender is done to call back
			 * reportCompleted(...) method of ReportCompleteListener
			 */
			do {
				try {
					while (RTFRender.isBusy()) {
						try { sleep(100); } catch (InterruptedException e) { }
					}
					reporting.glassPanel.setVisible(false);

					RTFRender.removeTemp();

					// The listener is called with values read at this point, so later calls to the
					// setters change what it receives.
					if (reporting.rcl != null && reporting.finalsr != null) {
						reporting.rcl.reportCompleted(this, reporting.reportDestination,
								reporting.finalsr, reporting.saveRequired);
					}

					/*
					 * Only a single run to complete reporting
					 */
					return;
				} catch (IllegalThreadStateException ex) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
			} while (true);
		}
	}
}
