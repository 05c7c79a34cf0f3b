/*
 * Builds a two-tab section of short-axis segment diagrams, Stress and Rest, where each page is an
 * SADiagrams holding a colour legend followed by Apex, Mid LV and Basal diagrams. Each diagram
 * goes to its page's addField under an image key, and each page goes to this section's addField
 * under SA_STRESS or SA_REST. The colour scale and labels differ from those of the long-axis and
 * MUGA sections. Only the tabbed container is added as a visible child.
 */
package reporting.reports.cardiac.sections;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import reporting.swing.DiagramReportSection;
import reporting.swing.TabbedReportSection;
import reporting.swing.diagrams.segment.SegmentColourPanel;
import reporting.swing.diagrams.segment.SegmentDataView;
import reporting.swing.diagrams.segment.SegmentDiagram;

public class ShortAxisPerfusionDiagrams extends DiagramReportSection {

    public static final String SHORT_AXIS_STRESS =  "SA_STRESS";
    public static final String SHORT_AXIS_STRESS_APEX =  "SA_STRESS_APEX";
    public static final String SHORT_AXIS_STRESS_MID_LV =  "SA_STRESS_MID_LV";
    public static final String SHORT_AXIS_STRESS_BASAL_IMAGE = "SA_STRESS_BASAL_IMAGE";
    
    public static final String SHORT_AXIS_REST =  "SA_REST";
    public static final String SHORT_AXIS_REST_APEX =  "SA_REST_APEX";
    public static final String SHORT_AXIS_REST_MID_LV =  "SA_REST_MID_LV";
    public static final String SHORT_AXIS_REST_BASAL_IMAGE = "SA_REST_BASAL_IMAGE";
    
    private TabbedReportSection mSADiagramTabs;

    private SADiagrams mSAStressDiagrams;
    private SADiagrams mSARestDiagrams;


    public ShortAxisPerfusionDiagrams()
    {
        mSADiagramTabs = new TabbedReportSection();
        mSAStressDiagrams = new SADiagrams(this);
        mSADiagramTabs.addTab("Stress", mSAStressDiagrams);

        Color[] segmentColours = new Color[]{new Color(255, 255, 255), new Color(0, 20, 40), new Color(0, 50, 100), new Color(0, 100, 200), new Color(0, 180, 255), new Color(0, 240, 255), new Color(200, 255, 255)};
        String[] segmentStrings = new String[]{"n/a", "Normal", "Prob Normal", "Equivocal", "Prob Abnormal", "Severe Abnormal"};

        // The Stress page's legend and data view are shared by all three of its diagrams.
        SegmentColourPanel panel = new SegmentColourPanel(segmentColours, segmentStrings);
        SegmentDataView view = new SegmentDataView();

        JPanel segments = new JPanel();

        mSAStressDiagrams.add(panel);

        // The legend is added before the layout is set, but FlowLayout still follows insertion
        // order, so it comes first, ahead of Apex, Mid LV and Basal.
        mSAStressDiagrams.setLayout(new FlowLayout());

        SegmentDiagram segmentDiagram = new SegmentDiagram("Apex", getImage("proper_segment_image.gif"), panel, view);

        mSAStressDiagrams.add(segmentDiagram);

        mSAStressDiagrams.addField(SHORT_AXIS_STRESS_APEX, segmentDiagram);

        segmentDiagram = new SegmentDiagram("Mid LV", getImage("second_proper_segment_image.gif"), panel, view);

        mSAStressDiagrams.add(segmentDiagram);

        mSAStressDiagrams.addField(SHORT_AXIS_STRESS_MID_LV, segmentDiagram);

        // Apex and Basal both load the same image file; only the title and field key tell them
        // apart.
        segmentDiagram = new SegmentDiagram("Basal Image", getImage("proper_segment_image.gif"), panel, view);

        mSAStressDiagrams.add(segmentDiagram);

        mSAStressDiagrams.addField(SHORT_AXIS_STRESS_BASAL_IMAGE, segmentDiagram);

        mSARestDiagrams = new SADiagrams(this);
        mSADiagramTabs.addTab("Rest", mSARestDiagrams);

        // The Rest page builds its own legend and data view rather than reusing the Stress page's.
        SegmentColourPanel panel2 = new SegmentColourPanel(segmentColours, segmentStrings);
        SegmentDataView view2 = new SegmentDataView();

        mSARestDiagrams.add(panel2);

        mSARestDiagrams.setLayout(new FlowLayout());

        SegmentDiagram segmentDiagram2 = new SegmentDiagram("Apex", getImage("proper_segment_image.gif"), panel2, view2);

        mSARestDiagrams.add(segmentDiagram2);

        mSARestDiagrams.addField(SHORT_AXIS_REST_APEX, segmentDiagram2);

        segmentDiagram2 = new SegmentDiagram("Mid LV", getImage("second_proper_segment_image.gif"), panel2, view2);

        mSARestDiagrams.add(segmentDiagram2);

        mSARestDiagrams.addField(SHORT_AXIS_REST_MID_LV, segmentDiagram2);

        segmentDiagram2 = new SegmentDiagram("Basal Image", getImage("proper_segment_image.gif"), panel2, view2);

        mSARestDiagrams.add(segmentDiagram2);

        mSARestDiagrams.addField(SHORT_AXIS_REST_BASAL_IMAGE, segmentDiagram2);

        // The page sections become fields of this section only after their diagrams have been
        // added as their own fields.
        addField(SHORT_AXIS_STRESS, mSAStressDiagrams);
        
        addField(SHORT_AXIS_REST, mSARestDiagrams);

        add(mSADiagramTabs);
    }



    /**
     * Subclass used for both tab pages; each instance is built with a reference to the enclosing
     * section.
     */
    private static class SADiagrams extends DiagramReportSection {

        private final ShortAxisPerfusionDiagrams diagrams;

        private SADiagrams(ShortAxisPerfusionDiagrams diagrams) {
            this.diagrams = diagrams;
        }
    }
}
