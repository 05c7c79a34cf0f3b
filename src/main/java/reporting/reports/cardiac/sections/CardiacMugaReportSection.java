/*
 * Builds a MUGA report input page with two bold, word-wrapping multiple-choice text areas stacked
 * above a free-text report area. The constructor gives each multiple-choice area template text
 * plus an array of choice lists, each tied to a character offset in that text. It then passes all
 * three components to the inherited addField under their keys. With no layout manager, doLayout
 * stacks the two template areas at their minimum heights and gives the report area whatever height
 * is left.
 */
package reporting.reports.cardiac.sections;

import com.jaltetia.client.report.swing.DataInputReportSection;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.JTextArea;

import reporting.swing.multiplechoice.MultipleChoiceOption;
import reporting.swing.multiplechoice.MultipleChoiceTextArea;

public class CardiacMugaReportSection extends DataInputReportSection {

    private static final String TEST_DETAILS = "TEST_DETAILS";
    private static final String REPORT_DETAILS = "REPORT_DETAILS";
    private static final String REPORT = "[0x0020][0x4000]"; // the report text an SR is read back with

    private MultipleChoiceTextArea mTestDetails;
    private MultipleChoiceTextArea mReportDetails;
    private JTextArea mReport;

    public CardiacMugaReportSection() {
        // No layout manager is set, so every child's bounds come only from the doLayout override
        // below.
        setLayout(null);
        mTestDetails = new MultipleChoiceTextArea(TEST_DETAILS);
        mTestDetails.setBackground(this.getBackground());
        String text = "The investigation requested is \n\n" +
                "The reason for the test is \n\n" +
                "The assessed reason for the test is ";

        MultipleChoiceOption[] testOptions = new MultipleChoiceOption[3];
        String[] investigations = new String[]{"Invest1", "Invest2", "Invest3", "Invest4"};
        String[] types = new String[]{"Test1", "Test2", "Test3", "Test4"};
        String[] reasons = new String[]{"reason1", "reason2", "reason3", "reason4"};

        // offsets are the character positions in the text where each choice is inserted
        MultipleChoiceOption option1 = new MultipleChoiceOption(investigations, 31);
        // Each offset is the index just past a label's trailing space: the first label is 31
        // characters, the two newlines and the 27-character second label bring it to 60, and the
        // 36-character third label ends at 98, the end of the text, so rewording a label shifts
        // every later offset.
        MultipleChoiceOption option2 = new MultipleChoiceOption(types, 60);
        MultipleChoiceOption option3 = new MultipleChoiceOption(reasons, 98);

        testOptions[0] = option1;
        testOptions[1] = option2;
        testOptions[2] = option3;
        mTestDetails.setTextAndOptions(text, testOptions);
        mTestDetails.setLineWrap(true);
        mTestDetails.setWrapStyleWord(true);

        Font oldFont = mTestDetails.getFont();
        // deriveFont keeps the current font family and size and changes only the style to bold.
        Font newFont = oldFont.deriveFont(Font.BOLD);
        mTestDetails.setFont(newFont);

        add(mTestDetails);

        mReportDetails = new MultipleChoiceTextArea(REPORT_DETAILS);
        mReportDetails.setBackground(this.getBackground());
        text = "LVEF \n\n" +
                "LV Vol \n\n" +
                "Per \n\n" +
                "PFR \n\n" +
                "RVEF \n\n" +
                "Views ";

        String[] reportStrings = new String[]{"Invest1", "Invest2", "Invest3", "Invest4"};
        String[] reportStrings2 = new String[]{"Test1", "Test2", "Test3", "Test4"};
        String[] reportStrings3 = new String[]{"reason1", "reaso2", "reason3", "reason4"};
        String[] reportStrings4 = new String[]{"reason1", "reaso2", "reason3", "reason4"};
        String[] reportStrings5 = new String[]{"reason1", "reaso2", "reason3", "reason4"};
        String[] reportViews = new String[]{"1", "2"};

        // Offsets again fall at the end of each label, with two newline characters between lines:
        // "LVEF " ends at 5, then 7 plus "LV Vol " gives 14, and likewise 20, 26, 33 and 41 for
        // Per, PFR, RVEF and Views.
        MultipleChoiceOption optionA = new MultipleChoiceOption(reportStrings, 5);
        MultipleChoiceOption optionB = new MultipleChoiceOption(reportStrings2, 14);
        MultipleChoiceOption optionC = new MultipleChoiceOption(reportStrings3, 20);
        MultipleChoiceOption optionD = new MultipleChoiceOption(reportStrings4, 26);
        MultipleChoiceOption optionE = new MultipleChoiceOption(reportStrings5, 33);
        MultipleChoiceOption optionF = new MultipleChoiceOption(reportViews, 41);

        MultipleChoiceOption[] reportOptions = new MultipleChoiceOption[6];
        reportOptions[0] = optionA;
        reportOptions[1] = optionB;
        reportOptions[2] = optionC;
        reportOptions[3] = optionD;
        reportOptions[4] = optionE;
        reportOptions[5] = optionF;

        mReportDetails.setTextAndOptions(text, reportOptions);
        mReportDetails.setLineWrap(true);
        mReportDetails.setWrapStyleWord(true);
        oldFont = mReportDetails.getFont();
        newFont = oldFont.deriveFont(Font.BOLD);
        mReportDetails.setFont(newFont);
        add(mReportDetails);
        mReport = new JTextArea(5, 5);
        add(mReport);

        addField(TEST_DETAILS, mTestDetails);
        addField(REPORT_DETAILS, mReportDetails);
        addField(REPORT, mReport);
    }

    public void doLayout() { // to lay them out so that they are full width.
        int space = 10; // space between and around text boxes.
        Insets insets = getInsets();

        // The usable width drops the insets and a 10-pixel margin on each side; with a 600-pixel
        // panel and no insets, every component is 580 wide at x = 10.
        int width = getWidth() - insets.left - insets.right - space * 2;
        int height = getHeight() - insets.top - insets.bottom;

        int nextY = insets.top + space;

        // These temporary widths are 20 pixels narrower than the final ones, and the height of 5
        // is replaced once each area is resized to its minimum height below.
        mTestDetails.setSize(width - (space * 2), 5); // sort out the widths before the heights.
        mReportDetails.setSize(width - (space * 2), 5);

        mTestDetails.setSize(width, mTestDetails.getMinimumSize().height);
        mTestDetails.setLocation(insets.left + space, nextY);
        nextY += (mTestDetails.getMinimumSize().height + space);

        mReportDetails.setSize(width, mReportDetails.getMinimumSize().height);
        mReportDetails.setLocation(insets.left + space, nextY);
        nextY += (mReportDetails.getMinimumSize().height + space);

        // The report area takes the rest of the height less a bottom margin: with a 600-pixel
        // panel, no insets and nextY at 250, it is 340 tall and ends at y = 590.
        mReport.setSize(width, (height - nextY - space));
        mReport.setLocation(insets.left + space, nextY);
    }
}
