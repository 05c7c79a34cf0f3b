package reporting.reports.templated;

import com.jaltetia.client.report.datainput.DataInput;
import com.jaltetia.client.report.datainput.DataInputHelper;
import com.jaltetia.client.report.datainput.monitoredfields.CombinedFieldMonitorHelper;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldChangeListener;
import com.jaltetia.client.report.swing.ReportSection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * A holder class for the series of sub reports that make up a complete report.
 * The sections are stacked on top of each other in a scrolling view.
 * The combined report can be requested using the toString and getValue() methods.
 */
public class TemplatedReportEntryPanel extends ReportSection implements AdjustmentListener, DataInput {


    // constants for the general report.
    public static final String REPORT_TEXT = "[0x0009][0x5050]";


    private String title;
    private String headLine;
    /**
     * Vertical scroll position in pixels; doLayout shifts every section up by this amount.
     */
    private int mYoffset = 0;

    private Vector sections;
    private JScrollBar mBar;
    private JPanel  viewPort;

    /** Used for holding the different sub keys. It doesn't keep the values. */
    private DataInputHelper helper = new DataInputHelper();
    /** Monitors the subfields of the report and propergates combined change */
    private CombinedFieldMonitorHelper combined = new CombinedFieldMonitorHelper(REPORT_TEXT);
	/** The classes that are listening for those changes. */
    private Vector monitors;
	/** The list of integers corresponding to the monitors. */
    private Vector interests;

	
    /** Create an empty composite report with the given title and
     *  headline.
     */
    public TemplatedReportEntryPanel (String title, String reportHeadLine) {
        super();
        this.sections = new Vector();
        if ((null != title) && !title.equals("")) {
            this.setBorder(BorderFactory.createTitledBorder(
                               BorderFactory.createLineBorder(Color.black),
                               title));
            this.title = title;
        }

        if (null != reportHeadLine) this.headLine = reportHeadLine;

        setLayout(null);
        mBar = new JScrollBar(JScrollBar.VERTICAL);
        mBar.addAdjustmentListener(this);
        // The scroll bar and viewport go through super.addImpl because this class's addImpl
        // rejects anything that is not a TemplatedReportSection.
        super.addImpl(mBar, null, -1);

        viewPort = new JPanel();
        viewPort.setLayout(null);
        super.addImpl(viewPort, null, -1);
    }


    /**
     * Create a new reporting section containing two pre built
     * reporting sections - description and interpretation.
     */
    public static TemplatedReportEntryPanel createDefaultReportScan(String title,
            String reportHeadLine) {

        TemplatedReportEntryPanel reportScan = new TemplatedReportEntryPanel(title, reportHeadLine);
        reportScan.add(TemplatedReportSection.createDefaultReportSection("Description"));
        reportScan.add(TemplatedReportSection.createDefaultReportSection("Interpretation"));
        return(reportScan);
    }


    /**
     * Only accepts TemplatedReportSection components; anything else
     * throws an IllegalArgumentException.
     */
    protected void addImpl(Component comp, Object obj, int number) {
        if (comp instanceof TemplatedReportSection) {
            sections.add(comp);
            viewPort.add(comp);
            TemplatedReportSection ct = (TemplatedReportSection) comp;
			// A section's key follows its position, so the first section added is REPORT_TEXT +
			// "_0" and isValidReport depends on that order.
			ct.setFieldName(getSubKey(sections.size()-1));
			// The pre-generated texts of a section are found under the report's title.
			ct.setScanType(title);
			helper.addSubFields(ct.getFieldName(), ct);
			// Every section feeds the combined monitor, which passes its changes on under
			// REPORT_TEXT.
			combined.addMonitoredField(ct);
        } else {
            throw new IllegalArgumentException("Cannot add standard " +
                                               "components, only " +
                                               "TemplatedReportSection " +
                                               "components.");
        }
    }


    public void setFont(Font font) {
        super.setFont(font);
        Component[] components = this.getComponents();
        for (int i = 0; i < components.length; i++) {
            components[i].setFont(font);
        }
    }


    public void doLayout() {

        Dimension size;
        Insets insets = getInsets();

        // Lay out the scroll bar
        int bodyY = getHeight() - (insets.top + insets.bottom);
        // white space is always added on to the right since northpanel should be
        // as wide as the other components.
        int bodyWidth = getWidth() - (insets.left + insets.right)
                                   - mBar.getMinimumSize().width;
        mBar.setLocation(bodyWidth, insets.top);
        mBar.setSize(mBar.getMinimumSize().width, bodyY);
        // The right inset is taken off a second time, leaving a gap of that width between the
        // viewport and the scroll bar.
        bodyWidth -= insets.right;

        // Lay out the view port
        viewPort.setLocation(insets.left, insets.top);
        viewPort.setSize(bodyWidth, bodyY);

        TemplatedReportSection curSection;
        int totalHeight = 0;
        for (int i = 0; i < sections.size(); i++) {
            curSection = (TemplatedReportSection) sections.get(i);
            size = curSection.getPreferredSize();
            // When the sections' preferred heights fit in the body, the space is split evenly. For
            // example, a body of 600 with three sections of 100 each gives 200 per section, using
            // only the first section's preferred height to decide.
            if (bodyY > sections.size() * size.height) {
                size.height = bodyY / sections.size();
            }
            // Sections are placed one after another and shifted by the scroll offset, so the
            // viewport clips whatever is scrolled out of view.
            curSection.setLocation(0, totalHeight - mYoffset);
            curSection.setSize(bodyWidth, size.height);
            totalHeight += size.height;
        }
        // The scroll range is the summed section height and the visible amount is the body height,
        // so the bar can travel through totalHeight minus bodyY.
        mBar.setMaximum(totalHeight);
        mBar.setVisibleAmount(bodyY);
    }


    /**
     * The minimum size is that of the first section plus the insets
     * and the scroll bar.
     */
    public Dimension getMinimumSize() {
        Dimension ret = new Dimension();
        Dimension select = new Dimension();
        Insets insets = getInsets();
        // This throws if no section has been added yet; the same applies to toString.
        select = ((TemplatedReportSection) sections.firstElement()).getMinimumSize();
        ret.width = select.width;
        ret.height = select.height;
        ret.height += insets.top + insets.bottom;
        // the extra width if for the scroll bar that is always present
        // when the component is decorated
        ret.width += insets.left + insets.right + mBar.getMinimumSize().width;
        return(ret);
    }


    public Dimension getPreferredSize() {
        Dimension ret = new Dimension();
        Dimension select = new Dimension();
        Insets insets = getInsets();
        for (int i = 0; i < sections.size(); i++) {
            select = ((TemplatedReportSection) sections.get(i)).getPreferredSize();
            // The width is taken from the last section rather than the widest one; the heights add
            // up because the sections are stacked.
            ret.width = select.width;
            ret.height += select.height;
        }
        ret.height += insets.top + insets.bottom;
        // the extra width if for the scroll bar that is always present
        // when the component is decorated
        ret.width += insets.left + insets.right + mBar.getMinimumSize().width;
        return(ret);
    }


    /**
     * @returns the title describing what is being reported.
     */
    public String getReportTitle() {
        return(title);
    }

    /**
     * Changes the main headline.
     */
    public void setHeadLine(String headLine) {
        this.headLine = headLine;
    }

    /**
     * @returns the String representation of all the report sections in
     *          the order they appear.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        // The first section is written as its title, then the headline, then its text. The later
        // sections are written as title and text only, with no newline between one section's text
        // and the next section's title.
        buff.append(((TemplatedReportSection) sections.firstElement()).getSectionTitle());
        buff.append("\n");
        buff.append(headLine);
        buff.append("\n");
        buff.append(((TemplatedReportSection) sections.firstElement()).toString());
        buff.append("\n");
        // concatenate all the other sections in the report
        for (int i = 1; i < sections.size(); i++) {
            buff.append(((TemplatedReportSection) sections.get(i)).getSectionTitle());
            buff.append("\n");
            buff.append(((TemplatedReportSection)sections.get(i)).toString());
        }
        return(new String(buff));
    }
    // ===========================================================
    //                    ScrollBar Events
    // ===========================================================

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Only the final value of a drag is applied, so there is no relayout on every intermediate
        // step.
        if (!e.getValueIsAdjusting()) {
            mYoffset = e.getValue();
            // Changing the offset alone does not move anything; the sections are repositioned by
            // the next doLayout.
            revalidate();
        }
    }





    /**
     * Registers a class to receive field change events. For a report
     * scan component, the only string that is recognised is the
     * TemplatedReport field, and that change only will be passed
     * to all the listeners.
     */
    public void monitorField(String fieldName, MonitoredFieldChangeListener monitor) {
        monitorField(fieldName, 0, monitor);
    }

    /**
     * Registers a class to receive field change events. For a report
     * scan component, the only string that is recognised is the
     * TemplatedReport field, and that change only will be passed
     * to all the listeners.
     */
    public void monitorField(String fieldName, int index,
                             MonitoredFieldChangeListener monitor) {
        // Any field name other than REPORT_TEXT is ignored without a warning. A listener that is
        // already registered keeps its first index.
        if (REPORT_TEXT.equals(fieldName)) {
            if (null == monitors) {
                monitors = new Vector();
                interests = new Vector();
            }
            if (!monitors.contains(monitor)) {
                monitors.add(monitor);
                interests.add(new Integer(index));
                combined.monitorField(index, monitor);
            }
        }
    }

    /**
     * Returns the field key of the section at the given index.
     */
    public String getSubKey(int index) {
    	return(REPORT_TEXT + "_" + index);
    }

	// Template methods from the DataInput interface:

	public boolean addField(java.lang.String key, com.jaltetia.client.report.datainput.monitoredfields.MonitoredField value){return(false);}
	public boolean addField(java.lang.String key, com.jaltetia.client.report.datainput.monitoredfields.MonitoredField value, boolean append){return(false);}
	public boolean addField(java.lang.String key, com.jaltetia.client.report.datainput.DataInput value) { return(false); }
	public boolean addField(java.lang.String key, javax.swing.JTextField value){return(false);}
	public boolean addField(java.lang.String key, javax.swing.JLabel value){return(false);}
	public boolean addField(java.lang.String key, javax.swing.JTextArea value){return(false);}
	public boolean addField(java.lang.String key, com.jaltetia.client.report.datainput.swing.ButtonGroupField value){return(false);}
	public boolean addField(java.lang.String key, javax.swing.JComboBox value){return(false);}
	public boolean addField(java.lang.String key, java.lang.String value){return(false);}
	public boolean addSubFields(java.lang.String key, com.jaltetia.client.report.datainput.DataInput value){return(false);}
	public boolean addField(java.lang.String key, java.lang.String value, com.jaltetia.client.report.datainput.monitoredfields.MonitoredField field){return(false);}
	public boolean addField(java.lang.String key, java.lang.String value, javax.swing.JTextField field){return(false);}
	public boolean addField(java.lang.String key, java.lang.String value, javax.swing.JLabel field){return(false);}
	public boolean addField(java.lang.String key, java.lang.String value, javax.swing.JTextArea field){return(false);}
	public boolean addField(java.lang.String key, java.lang.String value, com.jaltetia.client.report.datainput.swing.ButtonGroupField field){return(false);}
	public boolean addField(java.lang.String key, java.lang.String value, javax.swing.JComboBox field){return(false);}
	public boolean removeField(java.lang.String key){return(false);}   
	public void setValue(java.lang.String key, java.lang.String value){setValue(key, value, false);}
	public void setValue(java.lang.String key, java.lang.String value, boolean isPreferredValue){
		if (!REPORT_TEXT.equals(key)) {
			helper.setValue(key, value, isPreferredValue);
		} else {
			// A write to the combined key goes to the first section only.
			helper.setValue(getSubKey(0), value, isPreferredValue);
		}
	}
	
	public void setValues(java.util.Map values){}
	public void setValues(java.util.Map values, boolean keysAreDecoded){}
	public java.lang.String getValue(java.lang.String key){
		if (REPORT_TEXT.equals(key)) {
			// A read of the combined key builds the whole report text instead of returning a
			// stored value.
			return(toString());
		}
		return(helper.getValue(key));
	}
	
	public java.lang.String getValue(java.lang.String key, java.lang.String defaultValue){
		if (REPORT_TEXT.equals(key)) {
			return(toString());
		}
		return(helper.getValue(key, defaultValue));
	}
	   
	public java.util.Map getValues(){return(getValues(false));}

	public java.util.Map getValues(boolean onlyDICOM){
		// Sub-field values are requested with the given onlyDICOM argument.
		Map values = helper.getValues(onlyDICOM);
		values.put(REPORT_TEXT, toString());
		return(values);
	}

	public void clear(){}
}
