/*
 * Builds a perfusion report input page with two bold, word-wrapping multiple-choice template areas
 * on top, followed by a Description and an Interpretation text area, each wrapped in a titled
 * panel. All four inputs are passed to the inherited addField under the public key constants. The
 * titled wrapper panels, not the bare text areas, are what get added as children. doLayout places
 * everything by hand, stacking the template areas at their minimum heights and splitting the
 * remaining height evenly between the two titled panels.
 */
package reporting.reports.cardiac.sections;

import com.jaltetia.client.report.swing.DataInputReportSection;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import reporting.swing.multiplechoice.MultipleChoiceOption;
import reporting.swing.multiplechoice.MultipleChoiceTextArea;

public class CardiacPerfusionReportSection extends DataInputReportSection {

    public static final String TEST_DETAILS = "TEST_DETAILS";
    public static final String REPORT_DETAILS = "REPORT_DETAILS";
    public static final String DESCRIPTION = "[0x0020][0x4000]"; // the report text an SR is read back with
    public static final String INTERPRETATION = "[0x4008][0x0115]";

    /**
     * Created at field initialisation, so it already exists when the constructor's first statement
     * hands it to addField.
     */
    private MultipleChoiceTextArea mTestDetails = new MultipleChoiceTextArea(TEST_DETAILS);
    private MultipleChoiceTextArea mReportDetails;
    private JTextArea mDescription;
    private JTextArea mInterpretation;
    private JPanel mIntPanel;
    private JPanel mDescPanel;

    public CardiacPerfusionReportSection()
    {
        addField(TEST_DETAILS, mTestDetails);
        mReportDetails = new MultipleChoiceTextArea(REPORT_DETAILS);
        addField(REPORT_DETAILS, mReportDetails);
        mDescription = new JTextArea(10, 20);
        addField(DESCRIPTION, mDescription);
        mInterpretation = new JTextArea(10, 20);
        addField(INTERPRETATION, mInterpretation);

        mTestDetails.setBackground(this.getBackground());
        mReportDetails.setBackground(this.getBackground());

        // A 1 by 1 GridLayout makes the single text area fill the panel inside its titled border.
        mDescPanel = new JPanel(new GridLayout(1,1));
        mDescPanel.setBorder(new TitledBorder("Description"));
        mDescPanel.add(mDescription);
        mIntPanel = new JPanel(new GridLayout(1,1));
        mIntPanel.setBorder(new TitledBorder("Interpretation"));
        mIntPanel.add(mInterpretation);

        // Now for the options - The test details section
        String text = "The investigation requested is \n\n" +
                       "The reason for the test is \n\n" +
                       "The assessed reason for the test is ";

        String[] options1 = new String[4];
        String[] options2 = new String[4];
        String[] options3 = new String[4];
        
        options1[0] = "Invest1";
        options1[1] = "Invest2";
        options1[2] = "Invest3";
        options1[3] = "Invest4";
        
        options2[0] = "Test1";
        options2[1] = "Test2";
        options2[2] = "Test3";
        options2[3] = "Test4";
        
        options3[0] = "reason1";
        options3[1] = "reaso2";
        options3[2] = "reason3";
        options3[3] = "reason4";
        
        // Same template and offsets as the MUGA section's test details: 31, 60 and 98 are the
        // indices just past each of the three labels.
        MultipleChoiceOption option1 = new MultipleChoiceOption(options1, 31);
        MultipleChoiceOption option2 = new MultipleChoiceOption(options2, 60);
        MultipleChoiceOption option3 = new MultipleChoiceOption(options3, 98);

        MultipleChoiceOption[] testOptions = new MultipleChoiceOption[3];
        testOptions[0] = option1;
        testOptions[1] = option2;
        testOptions[2] = option3;
        mTestDetails.setTextAndOptions(text, testOptions);
        mTestDetails.setLineWrap(true);
        mTestDetails.setWrapStyleWord(true);

        Font oldFont = mTestDetails.getFont();
        Font newFont=oldFont.deriveFont(Font.BOLD);
        mTestDetails.setFont(newFont);

          text = "Test was performed on 23/02/2005" + 
          "\n\n" + "The isotope used was " + 
          "\n\n" + "The protocol used was "+          
          "\n\n" + "The prognosis is " + 
          "\n\n" + "The lung uptake was ";

        // create array of strings, then create the option, then create the array of options.
        
        String[] reportStrings = new String[4];
        String[] reportStrings2 = new String[4];
        String[] reportStrings3 = new String[4];
        String[] reportStrings4 = new String[4];
        reportStrings[0] = "Invest1";
        reportStrings[1] = "Inves2";
        reportStrings[2] = "Invest 3";
        reportStrings[3] = "Invest4";
        
        reportStrings2[0] = "Test1";
        reportStrings2[1] = "Test2";
        reportStrings2[2] = "Test3";
        reportStrings2[3] = "Test4";
        
        reportStrings3[0] = "reason1";
        reportStrings3[1] = "reason2";
        reportStrings3[2] = "reason3";
        reportStrings3[3] = "reason4";
        
        reportStrings4[0] = "reason1";
        reportStrings4[1] = "reason2";
        reportStrings4[2] = "reason3";
        reportStrings4[3] = "reason4";
        
        
        // The first line takes no choice; it is 32 characters, so with the two newlines the
        // isotope label ends at 55, and the protocol, prognosis and lung uptake labels end at 79,
        // 98 and 120, the end of the text.
        MultipleChoiceOption optionA = new MultipleChoiceOption(reportStrings, 55);
        MultipleChoiceOption optionB = new MultipleChoiceOption(reportStrings2,79);
        MultipleChoiceOption optionC = new MultipleChoiceOption(reportStrings3,98);
        MultipleChoiceOption optionD = new MultipleChoiceOption(reportStrings4,120);
        
        
        MultipleChoiceOption[] reportOptions = new MultipleChoiceOption[4];
        reportOptions[0] = optionA;
        reportOptions[1] = optionB;
        reportOptions[2] = optionC;
        reportOptions[3] = optionD;
        
        
        mReportDetails.setTextAndOptions(text, reportOptions);
        mReportDetails.setLineWrap(true);
        mReportDetails.setWrapStyleWord(true);
        oldFont = mReportDetails.getFont();
        newFont=oldFont.deriveFont(Font.BOLD);
        mReportDetails.setFont(newFont);
        
        // Description and Interpretation enter the container through their titled panels, so
        // doLayout sizes the panels rather than the text areas.
        this.add(mTestDetails);
        this.add(mReportDetails);
        this.add(mDescPanel);
        this.add(mIntPanel);
        // Setting the layout to null after the children are added still leaves all positioning to
        // doLayout.
        setLayout(null);        
    }

    public void doLayout(){ // to lay them out so that they are full width.
        int space = 10; // space between and around text boxes.
        Insets insets = getInsets();

        int width = getWidth() - insets.left - insets.right - space * 2;
        int height = getHeight() - insets.top - insets.bottom;

        int nextY = insets.top + space;

        // Widths are set first at 20 pixels less than the final width; the height of 5 is
        // discarded once each area is resized to its minimum height below.
        mTestDetails.setSize(width - (space * 2), 5); // sort out the widths before the heights.
        mReportDetails.setSize(width - (space * 2), 5);

        mTestDetails.setSize(width, mTestDetails.getMinimumSize().height);
        mTestDetails.setLocation(insets.left + space, nextY);
        nextY += (mTestDetails.getMinimumSize().height + space);

        mReportDetails.setSize(width, mReportDetails.getMinimumSize().height);
        mReportDetails.setLocation(insets.left + space, nextY);
        nextY += (mReportDetails.getMinimumSize().height + space);

        // Half the remaining height minus a gap goes to each titled panel: with height 600, no
        // insets and nextY at 250, each is 165 tall, with Description at y = 250 and
        // Interpretation at y = 425, ending at 590. Integer division drops an odd leftover pixel.
        int nextHeight = ((height - nextY) / 2) - (space);
        mDescPanel.setSize(width, nextHeight);
        mDescPanel.setLocation(insets.left + space, nextY);
        nextY += (nextHeight + space);

        mIntPanel.setSize(width, nextHeight);
        mIntPanel.setLocation(insets.left + space, nextY);

     }

}
