/*
 * Base pane for the settings widgets: a light yellow panel with no layout manager, a title label
 * at the top with a grooved line under it, and a Store button at the bottom right that saves local
 * properties through NCaseUI. Subclasses pass their size to this constructor, then add and place
 * their own components.
 */
package ncase.swing.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

public class WidgetPaneLoader extends JPanel implements ActionListener{
	private static final long serialVersionUID = 1L;
	protected JLabel lblTitle;
	protected Dimension currentDim, preferredDim = new Dimension(250, 250);
	protected Color LINE_LT_GRAY = new Color(245,245,245);
	protected Color LINE_DK_GRAY = new Color(50,50,50);
	protected Color LIGHT_YELLOW = new Color(255,255,200);
	protected JButton btnSave;

	public WidgetPaneLoader(Dimension dim){
		// Copies dim, so later changes to the caller's object leave this pane's size alone.
		currentDim = new Dimension(dim);
		initialise();
		setFurniture();
		addFurniture();
	}

	private void initialise(){
		setSize(currentDim);
		setPreferredSize(preferredDim);
		setMinimumSize(currentDim);
		setLayout(null);
		lblTitle = new JLabel();
		btnSave = new JButton();
	}

	private void setFurniture(){
		setBackground(LIGHT_YELLOW);
		lblTitle.setFont(new Font("Arial",Font.BOLD,16));
		btnSave.setText("Store");
		btnSave.setBackground(Color.BLUE);
		btnSave.setForeground(Color.WHITE);
		btnSave.setFont(new Font("Arial",Font.BOLD,12));
		btnSave.setSize(65, 20);
		btnSave.addActionListener(this);
	}

	private void addFurniture(){
		add(lblTitle);
		add(btnSave);
	}

	public void doLayout(){
		// Title width comes from the construction size, not the current one. The button stays 5
		// pixels in from the bottom-right corner, for example at (180, 225) in a 250 by 250 pane.
		lblTitle.setSize(currentDim.width, 30);
		lblTitle.setLocation(2, 2);
		btnSave.setLocation(this.getSize().width - btnSave.getSize().width - 5, this.getSize().height - btnSave.getSize().height - 5);
	}

	public void paint(Graphics g){
		super.paint(g);
		// Drawn after the children, so the lines show on top: light at y 32 just under the title,
		// dark at y 33.
		g.setColor(LINE_LT_GRAY);
		g.drawLine(0, lblTitle.getLocation().y + lblTitle.getSize().height, getSize().width, lblTitle.getLocation().y + lblTitle.getSize().height);
		g.setColor(LINE_DK_GRAY);
		g.drawLine(0, lblTitle.getLocation().y + lblTitle.getSize().height + 1, getSize().width, lblTitle.getLocation().y + lblTitle.getSize().height + 1);
	}

	public void setTitle(String str){
		lblTitle.setText(str);
	}

	/**
	 * A failed save is printed and otherwise ignored.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == btnSave){
			try {
				NCaseUI.saveLocalProps();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected Color getPaneBackgroundColor(){
		return this.getBackground();
	}

	protected JPanel settingsSelectorPane(){
		return this;
	}
}
