/*
 * Modal dialog with one icon button per screen layout. Choosing one stores its action command and
 * closes the dialog, Cancel stores null, and getScreenFormat returns the result afterwards.
 * Formats come from the fixed list, then from numbered NCaseUI string entries. Duplicates are
 * dropped, and an auto-format entry is added at the end when it is not already present.
 */
package ncase.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/* A dialog for selecting the onscreen display of a number of exams */
public class ScreenFormatUI extends JDialog implements ActionListener {

	/**
	 * Each entry is "icon,format,tooltip"; init skips the icon field and draws a ScreenFormatIcon
	 * from the format instead.
	 */
	public static final String[] fixedFormats = {
		"1x1.gif,1*1,Full Screen",
		"2x1.gif,2*1,2 on 1 Landscape",
		"1x2.gif,1*2,2 on 1 Portrait",
		"2x2.gif,2*2,2 x 2",
        "3x2.gif,3*2,3 x 2",
		"3x3.gif,3*3,3 x 3",
        "4x2.gif,4*2,4 x 2",
		"4x4.gif,4*4,4 x 4",
        "5x5.gif,5*5,5 x 5",
        "3x1.gif,3*1,3 on 1 Wholebody",
        "4x1.gif,4*1,4 on 1 Wholebody",
        "1x3.gif,1*3,3 on 1 Orthogonal slices",
        "wb1s3.gif,2*1(1*1/1*3),One Wholebody 3 Spots",
        "wb2s3.gif,3*1(1*1/1*1/1*3),Two Wholebodies 3 Spots",
        "cv1s2.gif,1*2(1*1/2*1),One Waveform 2 Images",
        "cvs2c1.gif,1*2(2*1/1*1),2 Images One Waveform"
		};

	private static String CANCEL = "C";
	protected Vector formats;

	private String sformat = null;

	public ScreenFormatUI(Frame owner) {
		super(owner, NCaseUI.getTranslation("Screen Format"), true);
		JPanel contentPanel;

        sformat = null;
        //  ---  Content panel
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

		JButton bCancel = new JButton();
		bCancel.setText(NCaseUI.getTranslation("Cancel"));
        bCancel.setActionCommand(CANCEL);
        bCancel.addActionListener(this);

		init();

        JPanel buttonPanel = new JPanel();
		// The button grid's rows and columns are derived from the number of formats, so init must
		// run before it.
		ncase.util.RasterDimension size = new ncase.util.RasterDimension(formats.size());
    	buttonPanel.setLayout(new GridLayout(size.width, size.height));
        // add a button for each format
        for (int i = 0; i < formats.size(); i++) {
			ScrFmt sfmt = (ScrFmt) formats.elementAt(i);
			sfmt.button = new JButton(sfmt.icon);
			sfmt.button.addActionListener(this);
			sfmt.button.setToolTipText(sfmt.ToolTipText);
			sfmt.button.setPreferredSize(new Dimension(39,39));
			sfmt.button.setActionCommand(sfmt.format);
			buttonPanel.add(sfmt.button,null,-1); 
        }
		contentPanel.add(bCancel,BorderLayout.SOUTH,-1);
		contentPanel.add(buttonPanel,BorderLayout.CENTER,-1);
        //  ---  Content panel END
		this.getContentPane().add(contentPanel);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        pack();

    }

	protected void init() {
		init("ScreenFormat",fixedFormats,TvGridLayout.AUTO);
	}

	/**
	 * Fixed entries are read first, then formatRoot[0], formatRoot[1] and so on until a lookup
	 * returns null. That lookup is the loop's only exit, and the auto format is added just before
	 * it.
	 */
	protected void init(String formatRoot, String[] fixedFormats, String autoFormat) {

		int userFormatCount = 0;
		int fixedIndex = 0;
		formats = new Vector();

		String formatStr;
		while (true) {
			if (fixedFormats == null || fixedIndex >= fixedFormats.length) {
				formatStr = ncase.util.NCaseUI.getString(formatRoot+"["+
							userFormatCount+"]");
				if (formatStr == null) {
					if (autoFormat != null && !isDefinedFormat(autoFormat)) {
						ScrFmt sformat = new ScrFmt();
						sformat.format = autoFormat;
						sformat.ToolTipText = NCaseUI.getTranslation("Auto-format");
						sformat.icon  = ncase.util.NCaseUI.getIcon("tick.gif");
        				formats.addElement(sformat);
					}
					return;
				}
				userFormatCount++;
			} else {
				formatStr = fixedFormats[fixedIndex++];
			}
			StringTokenizer st = new StringTokenizer(formatStr,",");
			int numItems = st.countTokens();
			// An entry with fewer than two comma fields is logged and skipped.
			if (numItems < 2) {
				System.out.println("ScreenFormat (expecting ICON,FMT): "+formatStr);
			} else {
				ScrFmt sformat = new ScrFmt();
				st.nextToken();
				sformat.format  = st.nextToken().trim();

				sformat.icon    = new ScreenFormatIcon(sformat.format);

				if (numItems == 3) {
					String tt =  st.nextToken();
					sformat.ToolTipText = NCaseUI.getTranslation(tt);
					// With a tooltip the command becomes format;tooltip, for example "2*2;2 x 2",
					// using the untranslated text. Duplicates are checked on this full string, so
					// one layout with two labels is kept twice.
					sformat.format = sformat.format+";"+tt;
				} else {
					sformat.ToolTipText = sformat.format+" "+NCaseUI.getTranslation("format");
				}
				if (!isDefinedFormat(sformat.format)) {
        			formats.addElement(sformat);
				}
			}
		}
	}

	/**
	 * Scans until a match; running past the end throws, which means not found, so an empty list
	 * returns false at once.
	 */
	private boolean isDefinedFormat(String format) {
		try {
			int i = 0;
			while (!((ScrFmt) formats.elementAt(i++)).format.equals(format));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Every command other than CANCEL is a format string and becomes the result.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
		if (cmd.equals(CANCEL)) {
			sformat = null;
		} else {
			sformat = cmd;
		}
		setVisible(false);
		dispose();
		return;
    }

    public String getScreenFormat() { return sformat; }

    private class ScrFmt {
        String format;
        String ToolTipText;
        Icon icon;
        protected JButton button;
    }

}
