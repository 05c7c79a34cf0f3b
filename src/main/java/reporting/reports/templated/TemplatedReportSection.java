package reporting.reports.templated;

import com.jaltetia.client.report.datainput.monitoredfields.MonitoredField;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldChangeListener;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldEvent;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredJTextArea;
import com.jaltetia.client.report.swing.DataInputReportSection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Vector;

import ncase.util.NCaseUI;

import reporting.swing.pregenerated.PregenMenu;
import reporting.swing.pregenerated.PregenMenuBorder;
import reporting.swing.pregenerated.PregeneratedDataListener;

/**
 * A single section of a templated report. It holds an optional base text,
 * an optional selection component and a free text area, with a menu of
 * pregenerated text on its border.
 */
public class TemplatedReportSection extends DataInputReportSection implements MonitoredField, MonitoredFieldChangeListener, PregeneratedDataListener {

    public static final String HEADLINE   = "[0x0008][0x103e]"; // SeriesDescription
    public static final String BASETEXT   = "[0x0020][0x4000]"; // ImageComments
    /**
     * This key, paired with a section's field name, is what TemplatedReport reads to decide
     * validity.
     */
    public static final String FREETEXT   = "[0x4008][0x0115]";


    private MonitoredJTextArea freeText;
    private MonitoredJTextArea mBaseText;
    private ReportSelect select;
    private String headLine;
    private String mScanType;
    private PregenMenu mMenu;
    private Vector monitors;
    private String fieldName;
	private MonitoredFieldEvent e;
	private boolean freeTextEmptyFlag = true;
	private boolean baseTextEmptyFlag = true;

    public void setScanType(String scanType) {
        mMenu.setScanType(scanType);
    }
    /**
     * This method handles the report entry information associated with
     * a single part of the body part being scanned, both the selected
     * boxes and the free text associated with the report area.
     *
     * @param headline the title of the report - use as required for the
     * report you are implementing. Typically it will be the body part.
     *
     */
    public TemplatedReportSection(String headline, String baseText,
                          ReportSelect reportHead) {
        super();

        setBackground(Color.white);
        setLayout(null);

        if (null != headline) {
            this.headLine = headline;
        } else {
            this.headLine = "";
        }
        // The headline is stored as a plain field so that it appears in this section's values.
        addField(HEADLINE, headLine);
        // add menu
        setBorder(new PregenMenuBorder(headline));
        select = reportHead;
        if (null != select) {
            add(select);
        }

        freeText = new MonitoredJTextArea(FREETEXT, 3, 10);
        freeText.setFont(NCaseUI.getFont("Report.entryfont", this.getFont()));
        freeText.setLineWrap(true);
        freeText.setWrapStyleWord(true);
        add(freeText);
        // Both empty flags are set in the constructor; state changes are worked out from the live
        // text in getStateChange.
        freeTextEmptyFlag = "".equals(freeText.getText());
        freeText.addMonitoredFieldChangeListener(this);

        addField(FREETEXT, freeText, false);

        // the base text area is only shown when a base text is given
        if ((null != baseText) && !baseText.trim().equals("")) {
        	mBaseText = new MonitoredJTextArea(BASETEXT, baseText, 1, 1);
            mBaseText.setFont(NCaseUI.getFont("Report.entryfont",this.getFont()));
            mBaseText.setLineWrap(true);
            mBaseText.setWrapStyleWord(true);
            add(mBaseText);
            baseTextEmptyFlag = "".equals(mBaseText.getText());
            mBaseText.addMonitoredFieldChangeListener(this);

            addField(BASETEXT, mBaseText, false);
        }

        mMenu = new PregenMenu(this);
        add(mMenu);
    }

    /**
     * Creates a default report section assuming the headline and
     * no selections are required.
     */
    public static TemplatedReportSection createDefaultReportSection(
        String headline) {
        return(new TemplatedReportSection(headline, null, null));
    }

    public void setFont(Font font) {
        super.setFont(font);
        Component[] ctList = getComponents();
        for (int i = 0; i < ctList.length; i++) {
            ctList[i].setFont(font);
        }
    }

    public void doLayout() {
        Insets insets = this.getInsets();
        int height = this.getHeight() -
                     (insets.top + insets.bottom);
        int width = this.getWidth() -
                     (insets.left + insets.right);

		// This cast requires the border to stay the PregenMenuBorder set in the constructor.
		mMenu.setLocation(((PregenMenuBorder)getBorder()).getPregenMenuLocation(this));
                mMenu.setSize(((PregenMenuBorder)getBorder()).getPregenMenuSize(this));

        Dimension dim = new Dimension();
        if (null != mBaseText) {
            mBaseText.setLocation(insets.left, dim.height + insets.top);
            // The area is first set to the full width with height 1 so its minimum height is
            // measured for that width before the real height is set.
            mBaseText.setSize(width, 1);
            // setPreferredWidth(width) doesn't work with JTextArea (yet)
            mBaseText.setSize(width, mBaseText.getMinimumSize().height);
            dim.height += mBaseText.getPreferredSize().height;
        }
        if (null != select) {
            select.setLocation(insets.left, dim.height + insets.top);
            select.setSize(width, select.getPreferredSize().height);
            dim.height += select.getPreferredSize().height;
        }
        freeText.setLocation(insets.left, dim.height + insets.top);
        // The free text takes whatever height is left under the base text and selection. This can
        // be zero or negative when the section is too short.
        dim.height = height -  dim.height;
        freeText.setSize(width, dim.height);
    }

    public Dimension getMinimumSize() {
    	Dimension ret = new Dimension();
    	Dimension select = null;
    	Insets insets = getInsets();
    	if (null != this.select) {
    		select = this.select.getMinimumSize();
    	} else {
    		// With no selection component, a 100 by 50 block is used as the base; the minimum is
    		// three of these tall and the preferred size two.
    		select = new Dimension(100, 50);
    	}
		ret.height = (select.height*3) + (insets.top + insets.bottom);
    	ret.width = select.width;
    	return(ret);
    }

    public Dimension getPreferredSize() {
    	Dimension ret = new Dimension();
    	Dimension select = null;
    	Insets insets = getInsets();
    	if (null != this.select) {
    		select = this.select.getPreferredSize();
    	} else {
    		select = new Dimension(100, 50);
    	}
		ret.height = (select.height*2) + (insets.top + insets.bottom);
    	ret.width = select.width;
    	return(ret);
    }

    /**
     * @returns the title of the report as shown on the border of the section.
     */
    public String getSectionTitle() {
    	return(headLine);
    }

    /**
     * Combines the free text of the report along with the additional
     * information entered through the various widgets and returns
     * the results as a string.
     */
    public String toString() {
    	
        StringBuffer buff = new StringBuffer();
        if (null != mBaseText) {
             buff.append(mBaseText.getText());
             buff.append("\n");
        }
        if (null != select) {
            buff.append(select.toString());
            buff.append("\n");
        }
        buff.append(freeText.getText());
        return(new String(buff));
    }

    public void setText(String text) {
        freeText.setText(text);
    }
    


	// =================================================
	//              MonitoredField Methods
	// =================================================

    /**
     * This component will propagate changes to the free text field as well
     * as to additional fields.
     */
    public void addMonitoredFieldChangeListener(MonitoredFieldChangeListener monitoredFieldChangeListener) {
    	if (null == monitors) {
    		monitors = new Vector();
    	}
        if (!monitors.contains(monitoredFieldChangeListener)) {
        	monitors.add(monitoredFieldChangeListener);
        }
    }

    public void removeMonitoredFieldChangeListener(MonitoredFieldChangeListener monitoredFieldChangeListener) {
    	if (null !=monitors) {
    		monitors.remove(monitoredFieldChangeListener);
    	}
    }

    public MonitoredFieldChangeListener[] getMonitoredFieldChangeListeners() {
        // monitors is created lazily, so it may still be null here.
        if (null == monitors) {
        	return new MonitoredFieldChangeListener[0];
        }
        MonitoredFieldChangeListener[] monitoredFieldChangeListeners = new MonitoredFieldChangeListener[monitors.size()];
        return (MonitoredFieldChangeListener[]) monitors.toArray(monitoredFieldChangeListeners);
    }


	/**
	 * Maps the state change of a text field to the state change of the
	 * whole section, or 0 when the section state is not affected.
	 */
	private int getStateChange(MonitoredFieldEvent e) {
        boolean isBaseEmpty = true;
        if (null != mBaseText) {
	        isBaseEmpty = "".equals(mBaseText.getText());
    	}

        boolean isFreeEmpty = "".equals(freeText.getText());
        int state = e.getStateChange();
        // State 1 is passed on only when both text areas are empty, so the section counts as empty
        // only after its last text is cleared. State 2 is passed on when either area is empty, so
        // it marks the first text entered. For example, typing into the free text while the base
        // text is empty gives 2, and typing again once both hold text gives 0.
        if (1 == state) {
        	if (isBaseEmpty && isFreeEmpty) {
        		return(1);
        	}
        } else if (2 == state) {
			if (isBaseEmpty || isFreeEmpty) {
        		return(2);
        	}
        }
        return(0);
    }
    
    private void fireMonitoredFieldChangeEvent(MonitoredFieldEvent e) {
    	// Sections not yet added to a panel have no field name, so their events are dropped here.
    	if (null == e.getFieldName()) {
			System.out.println("Null field name for TemplatedReportSection.");
			return;
    	}
        for (int i = 0; i < monitors.size(); i++) {
            MonitoredFieldChangeListener monitor = (MonitoredFieldChangeListener)monitors.get(i);
            try {
                // One failing listener is logged and does not stop the others from being notified.
                monitor.monitoredFieldChanged(e);
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    }

	// =================================================
	//         MonitoredField Template Methods
	// =================================================

	public String getValue() {
		return(toString());
	}

	public void setValue(String value) {
		setText(value);
	}

	/**
	 * Only checks the text fields.
	 */
	public void monitoredFieldChanged(MonitoredFieldEvent e) {
		Object source = e.getSource();
		if ((source == mBaseText) || (source == freeText)) {
			// A single event object is reused for every change. Listeners must not keep it,
			// because its source, name and state are overwritten on the next change.
			if (null == this.e) {
				this.e = new MonitoredFieldEvent(source);
			}
			this.e.setSource(this);
			this.e.setFieldName(fieldName);
			int state = getStateChange(e);
			this.e.setStateChange(state);
			fireMonitoredFieldChangeEvent(this.e);
		}
	}

	public String getFieldName() {
		return(fieldName);
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

    // =================================================
    //       PregeneratedDataListener Template Methods
    // =================================================

    public String getPregenTitle() {
        return(getSectionTitle());
	}
}
