package ncase.forms.exam;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * The exam library editor (an ExamPanel) in a dialog, centred on the screen.
 */
public class ExamDialog extends JDialog
{
	private ExamPanel examPanel;

	/**
	 * @param listener told of the panel's table changes and selections; may be null
	 */
	public ExamDialog(Frame parent, String title, boolean modal, ExamListener listener)
	{
		super(parent, title, modal);
		examPanel = new ExamPanel();
		if (listener != null) examPanel.addExamListener(listener);
		setContentPane(examPanel);
		// Packed first, so the centring below uses the packed size.
		pack();
		setResizable(true);
		Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension wd = getSize();
		// Centred on the screen: a 600 wide dialog on a 1920 wide screen gets x = 660.
		setBounds((ds.width - wd.width) / 2, (ds.height - wd.height) / 2, wd.width, wd.height);
	}

	/**
	 * @param select exams are chosen from the library, not only edited
	 */
	public void setSelectMode(boolean select)
	{
		examPanel.setSelectMode(select);
	}
}
