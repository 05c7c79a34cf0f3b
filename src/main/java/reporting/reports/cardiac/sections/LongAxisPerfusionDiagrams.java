/*
 * Builds a two-tab section of long-axis segment diagrams, Stress and Rest, where each tab is a
 * DiagramReportSection holding a colour legend plus VLA and HLA diagrams. Keys are two levels
 * deep: each diagram goes to its tab section's addField under an image key, and each tab section
 * goes to this section's addField under LA_STRESS or LA_REST. Only the tabbed container is added
 * as a child of this section.
 */
package reporting.reports.cardiac.sections;

import java.awt.Color;
import java.awt.FlowLayout;

import reporting.swing.DiagramReportSection;
import reporting.swing.TabbedReportSection;
import reporting.swing.diagrams.segment.SegmentColourPanel;
import reporting.swing.diagrams.segment.SegmentDataView;
import reporting.swing.diagrams.segment.SegmentDiagram;

public class LongAxisPerfusionDiagrams extends DiagramReportSection {

    public static final String LONG_AXIS_STRESS =  "LA_STRESS";
    public final static String LONG_AXIS_STRESS_VLA_IMAGE = "LA_STRESS_VLA_IMAGE";
    public final static String LONG_AXIS_STRESS_HLA_IMAGE = "LA_STRESS_HLA_IMAGE";

    public static final String LONG_AXIS_REST = "LA_REST";
    public final static String LONG_AXIS_REST_VLA_IMAGE = "LA_REST_VLA_IMAGE";
    public final static String LONG_AXIS_REST_HLA_IMAGE = "LA_REST_HLA_IMAGE";


    private TabbedReportSection mLADiagramTabs = new TabbedReportSection();

    private DiagramReportSection mLAStressDiagrams;
    private DiagramReportSection mLARestDiagrams;


    public LongAxisPerfusionDiagrams()
    {
        Color[] segmentColours = new Color[]{new Color(255, 255, 255), new Color(75, 0, 0), new Color(139, 11, 0), new Color(211, 83, 0), new Color(255, 140, 12), new Color(255, 207, 79), new Color(255, 255, 141)};
        String[] segmentStrings = new String[]{"n/a", "Normal", "Mild Abnormal", "Mod Abnormal", "Severe Abnormal", "Akimetic"};

        // The Stress tab's legend and data view are shared by both of its diagrams.
        SegmentColourPanel panel = new SegmentColourPanel(segmentColours, segmentStrings);
        SegmentDataView view = new SegmentDataView();

        mLAStressDiagrams = new DiagramReportSection();
        mLADiagramTabs.addTab("Stress", mLAStressDiagrams);

        mLAStressDiagrams.add(panel);

        SegmentDiagram segmentDiagram = new SegmentDiagram("VLA Image", getImage("third_proper_segment_image.gif"), panel, view);

        mLAStressDiagrams.add(segmentDiagram);
        mLAStressDiagrams.addField(LONG_AXIS_STRESS_VLA_IMAGE, segmentDiagram);

        segmentDiagram = new SegmentDiagram("HLA Image", getImage("fourth_proper_segment_image.gif"), panel, view);

        mLAStressDiagrams.add(segmentDiagram);
        mLAStressDiagrams.addField(LONG_AXIS_STRESS_HLA_IMAGE, segmentDiagram);

        mLARestDiagrams = new DiagramReportSection();
        mLADiagramTabs.addTab("Rest", mLARestDiagrams);

        // FlowLayout lays the legend and diagrams out left to right in the order they are added.
        mLARestDiagrams.setLayout(new FlowLayout());

        // The Rest tab gets its own legend and data view instead of reusing the Stress tab's,
        // while keeping the same colours, labels and images.
        SegmentColourPanel panel1 = new SegmentColourPanel(segmentColours, segmentStrings);
        SegmentDataView view1 = new SegmentDataView();

        mLARestDiagrams.add(panel1);

        SegmentDiagram segmentDiagram1 = new SegmentDiagram("VLA Image", getImage("third_proper_segment_image.gif"), panel1, view1);

        mLARestDiagrams.add(segmentDiagram1);
        mLARestDiagrams.addField(LONG_AXIS_REST_VLA_IMAGE, segmentDiagram1);

        segmentDiagram1 = new SegmentDiagram("HLA Image", getImage("fourth_proper_segment_image.gif"), panel1, view1);

        mLARestDiagrams.add(segmentDiagram1);
        mLARestDiagrams.addField(LONG_AXIS_REST_HLA_IMAGE, segmentDiagram1);

        // These outer keys name whole tab sections, whose diagram keys were already given to their
        // own addField above.
        addField(LONG_AXIS_STRESS, mLAStressDiagrams);
        
        addField(LONG_AXIS_REST, mLARestDiagrams);

        add(mLADiagramTabs);
    }


    private static class LaStress extends DiagramReportSection
    {

        private final LongAxisPerfusionDiagrams diagrams;

        private LaStress(LongAxisPerfusionDiagrams diagrams) {
            this.diagrams = diagrams;
        }
    }
}
