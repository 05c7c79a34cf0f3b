/*
 * A fixed-size white panel that shows a bold heading above a scrollable list of field error
 * messages. The list is backed by a DefaultListModel, so setErrors changes what is shown just by
 * refilling the model. doLayout gives the heading a 50-pixel strip at the top and gives the scroll
 * pane the rest.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FieldErrorReporter extends JPanel {
	protected Dimension dimension;
	protected DefaultListModel dlm;
	protected JList lstErrors;
	private JScrollPane scpErrors;
	private JLabel lblErrorTitle;

	public FieldErrorReporter() {
		// The default size is 300 by 500.
		this(new Dimension(300,500));
	}

	public FieldErrorReporter(Dimension dimSize) {
		this.dimension = dimSize;
		
		// Setting size, preferred, minimum and maximum to the same Dimension asks layouts to keep
		// the panel at exactly this size.
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		
		this.setLayout(null);
		this.setupPanel();
	}

	private void setupPanel() {
		this.setBackground(Color.white);
		
		lblErrorTitle = new JLabel("There are errors in some of the fields.");
		lblErrorTitle.setForeground(Color.DARK_GRAY);
		lblErrorTitle.setFont(new Font("Arial", Font.BOLD, 12));
		
		dlm = new DefaultListModel();
		lstErrors = new JList();
		lstErrors.setModel(dlm);
		lstErrors.setForeground(Color.DARK_GRAY);
		lstErrors.setFont(new Font("Arial", Font.BOLD, 12));
		lstErrors.setVisible(true);
		
		scpErrors = new JScrollPane(lstErrors,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scpErrors.setBorder(null);
		
		this.add(lblErrorTitle);
		this.add(scpErrors);
	}
	
	public void doLayout() {
		// The heading keeps its default (0,0) location and spans the full width. At 300 × 500 the
		// scroll pane becomes 300 × 450 at y = 50.
		lblErrorTitle.setSize(this.getSize().width,50);
		scpErrors.setSize(this.getSize().width,this.getSize().height - lblErrorTitle.getSize().height);
		scpErrors.setLocation(0,lblErrorTitle.getSize().height);
	}

	/**
	 * Replaces the shown messages with the given array. Each element must be a String or the cast
	 * throws ClassCastException, and a null array throws NullPointerException. An empty array
	 * leaves the list blank.
	 */
	protected void setErrors(Object[] objList) {
		lstErrors.removeAll();
		dlm.removeAllElements();
		for(int intI=0;intI<objList.length;intI++) {
			dlm.addElement((String)objList[intI]);
		}
	}
}
