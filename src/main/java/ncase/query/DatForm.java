/*
 * A non-modal dialog that wraps a ParkinsonsDataInput form with an OK button and turns the entries
 * into a Hdr of named slots. Pressing OK hides the dialog and sends an "editdone" ActionEvent to
 * the listener given at construction. The dialog itself is that event's source, so the listener
 * can then call getDetails on it. The inner ContentPane creates the form and lays out the form and
 * the button by hand. setImage supplies an optional image that getDetails uses as a fallback
 * source for the subject code.
 */
package ncase.query;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ncase.forms.ParkinsonsDataInput;
import ncase.util.Hdr;
import ncase.util.ImageFile;

public class DatForm extends JDialog implements ActionListener
{
//slot names
public static final String SUBJECT = "subject";
public static final String UNIT = "unitnum";
public static final String SEX = "sex";
public static final String AGE = "age";
public static final String PARKINSONS = "parkinsons";
public static final String VASCULAR = "vascular";
public static final String DEMENTIA = "dementia";
public static final String SIZE = "size";
public static final String ELLIPSE = "ellipse";
public static final String UPTAKE = "uptake";
public static final String QSP = "qsp";
public static final String LEFT_VISUAL = "left visual";
public static final String RIGHT_VISUAL = "right visual";
public static final String COMMENTS = "comments";

/**
 * Size used both for the content pane and for the dialog bounds.
 */
private static int WIDTH = 512;
private static int HEIGHT = 604;

private Frame parentFrame;
private ActionListener listener;
private ParkinsonsDataInput form;
/**
 * Null unless setImage was called; it is read only when the form's subject code is blank.
 */
private ImageFile referenceImage;
private ContentPane content;
public DatForm(Frame parent, String title, ActionListener listener, boolean readonly)
	{
	super(parent, title, false);
	parentFrame = parent;
	this.listener = listener;
	initialize(readonly);
	}
public void setImage(ImageFile set) { referenceImage = set; }
private void initialize(boolean readonly)
	{
	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	content = new ContentPane(this, this, readonly);
	content.setPreferredSize(new Dimension(WIDTH, HEIGHT));
	content.setSize(new Dimension(WIDTH, HEIGHT));
	setContentPane(content);
	// Centres the dialog on screen: on a 1280x1024 screen this gives x=(1280-512)/2=384 and
	// top=(1024-604)/2=210. Only the top is clamped to 0 on short screens.
	Dimension target = Toolkit.getDefaultToolkit().getScreenSize();
	int top = (target.height - HEIGHT) / 2;
	if (top < 0)
		top = 0;
	setBounds((target.width - WIDTH) / 2, top, WIDTH, HEIGHT);
	}
/**
 * The OK button's listener is this dialog, and only the "OK" command is handled. The dialog is
 * hidden rather than disposed, so the form keeps its entries for a later getDetails call.
 */
public void actionPerformed(ActionEvent e)
	{
	String command = e.getActionCommand();
	if ("OK".equals(command))
		{
		setVisible(false);
		if (listener != null)
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "editdone"));
		}
	}
/**
 * Relies on form, which ContentPane creates during construction. Null entries get defaults:
 * "000000" for the Parkinsons and vascular values and "0" for the MMSE value. Two slots join two
 * fields with a comma, so Parkinsons becomes values + "," + tremor origination.
 */
public Hdr getDetails()
	{
	Hdr details = new Hdr();
	StringTokenizer splitter;
	StringBuffer buffer;
	String item;
	String data = form.getSubjectCode();
	// An empty or whitespace-only subject code falls back to the string stored under that key in
	// the reference image, or "" if the image has none.
	if ((data == null || data.trim().length() < 1) && referenceImage != null)
		{
		data = referenceImage.getString("[0x0010][0x0020]");
		if (data == null)
			data = "";
		}
	details.put(SUBJECT, data);
	details.put(UNIT, form.getUnitNum());
	details.put(SEX, form.getGender());
	details.put(AGE, form.getAge());
	data = form.getParkinsonsValues();
	if (data == null)
		data = "000000";
	details.put(PARKINSONS, data + "," + form.getTremorOrigination());
	data = form.getVascularValues();
	if (data == null)
		data = "000000";
	details.put(VASCULAR, data);
	data = form.getMMSEValue();
	if (data == null)
		data = "0";
	details.put(DEMENTIA, data + "," + form.getDementiaPredateParkinsons());
	details.put(LEFT_VISUAL, form.getLeftVisualGrading());
	details.put(RIGHT_VISUAL, form.getRightVisualGrading());
	details.put(QSP, "");
	data = form.getComments();
	if (data == null)
		data = "";
	// StringTokenizer skips empty lines. For "a\n b" this puts "a" under comments[0] and "b" under
	// comments[1], and the joined "a b" under comments.
	splitter = new StringTokenizer(data, "\n");
	buffer = new StringBuffer();
	int counter = 0;
	while (splitter.hasMoreTokens())
		{
		item = splitter.nextToken().trim();
		if (buffer.length() > 0)
			buffer.append(" ");
		buffer.append(item);
		details.put(COMMENTS + "[" + counter++ + "]", item);
		}
	details.put(COMMENTS, buffer.toString());
	return details;
	}
/**
 * Writes the form into the outer dialog's field through owner, so owner must be passed in before
 * any layout happens.
 */
private static class ContentPane extends JPanel
	{
	private JButton	button;
	private ActionListener listener;
	private final DatForm owner;
	public ContentPane(DatForm parent, ActionListener handler, boolean readonly)
		{
		super();
		owner = parent;
		// With no layout manager, doLayout below is what places the children.
		setLayout(null);
		listener = handler;
		owner.form = new ParkinsonsDataInput(!readonly);
		add(owner.form);
		button = new JButton("OK");
		button.addActionListener(listener);
		button.setActionCommand("OK");
		add(button);
		}
	public void doLayout()
		{
		Dimension size = getSize();
		// Skips layout while the pane has no real size, which avoids negative widths and heights.
		if (size.width > 0 && size.height > 0)
			{
			// For a 512x604 pane the form gets 504x540 at (4,4), and the 128x27 button sits
			// centred at (192,564).
			owner.form.setBounds(4, 4, size.width - 8, size.height - 64);
			button.setBounds(size.width / 2 - 128 / 2, size.height - 40, 128, 27);
			}
		}
	}
}
