/*
 * Shows two LAO segment diagrams, at 40 and 70, beside a single colour legend in a flow layout,
 * with both diagrams built on the same colour panel and data view. Each diagram is added as a
 * visible child and is also passed to addField under its own key.
 */
package reporting.reports.cardiac.sections;

import java.awt.Color;
import java.awt.FlowLayout;

import reporting.swing.DiagramReportSection;
import reporting.swing.diagrams.segment.SegmentColourPanel;
import reporting.swing.diagrams.segment.SegmentDataView;
import reporting.swing.diagrams.segment.SegmentDiagram;

public class LAOMugaDiagrams extends DiagramReportSection {

    public static final String LAO_40 = "LAO_40";
    public static final String LAO_70 = "LAO_70";

    public LAOMugaDiagrams()
    {
                Color[] segmentColours = new Color[]{new Color(255, 255, 255), new Color(75, 0, 0), new Color(139, 11, 0), new Color(211, 83, 0), new Color(255, 140, 12), new Color(255, 207, 79), new Color(255, 255, 141)};
        String[] segmentStrings = new String[]{"n/a", "Normal", "Mild Abnormal", "Mod Abnormal", "Severe Abnormal", "Akimetic"};

        SegmentColourPanel panel = new SegmentColourPanel(segmentColours, segmentStrings);
        SegmentDataView view = new SegmentDataView();

        setLayout(new FlowLayout());

        add(panel);

        // The image is loaded by file name through the inherited getImage.
        SegmentDiagram segmentDiagram = new SegmentDiagram("LAO 40", getImage("lao_40.gif"), panel, view);

        addField(LAO_40, segmentDiagram);

        add(segmentDiagram);

        segmentDiagram = new SegmentDiagram("LAO 70", getImage("lao_70.gif"), panel, view);

        addField(LAO_70, segmentDiagram);

        add(segmentDiagram);
    }
}
