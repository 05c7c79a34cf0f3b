/*
 * Draws a cell with an icon above a code and a name, each centered in a 60-pixel-wide column. The
 * background is white, or a vertical blue gradient while selected is true. The layout manager is
 * null, so children are placed by hand, and the preferred height follows the code label's text
 * height.
 */
package com.dalriria;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ncase.util.NCaseUI;

/**
 *<p>Title: Group Procedure</p>
 *
 *<p>Description: 自定义组合列表单元</p>
 *
 */

public class GLabel extends JComponent {
	/**
	 * Only paintComponent reads this, so a caller who changes it must repaint to show the change.
	 */
	public boolean selected = false;

	/**
	 * The top color is painted at y=0 and the bottom color at the component's full height.
	 */
	public Color selectTop = new Color(0x53b6f4);
	public Color selectBot = new Color(0x2187ed);

	public JLabel iconLabel = null;
	public JLabel codeLabel = null;
	public JLabel nameLabel = null;

	/*********************************************************
	创建一个<code>GLabel</code>对象。
 	*********************************************************/
	public GLabel(String _code, String _name, String _icon) {
		super();
		this.setLayout(null);
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));

		// 图标显示对象
		iconLabel = new JLabel();
		iconLabel.setHorizontalAlignment(JLabel.CENTER);
		iconLabel.setVerticalAlignment(JLabel.CENTER);
		iconLabel.setIcon(NCaseUI.getIcon(_icon));
		this.add(iconLabel);

		// 代码显示对象
		codeLabel = new JLabel(_code);
		codeLabel.setHorizontalAlignment(JLabel.CENTER);
		codeLabel.setVerticalAlignment(JLabel.CENTER);
		this.add(codeLabel);

		nameLabel = new JLabel(_name);
		nameLabel.setHorizontalAlignment(JLabel.CENTER);
		nameLabel.setVerticalAlignment(JLabel.CENTER);
		this.add(nameLabel);
	}

	/*********************************************************
	得到组件的首选大小．
	<p>
	@return 组件的首选大小。
 	*********************************************************/
	public Dimension getPreferredSize() {
		// The height is 40 pixels for the icon band plus two text rows of the code label's height;
		// 16-pixel rows give 72.
		Dimension preferredSize = codeLabel.getPreferredSize();

		return new Dimension(
		 60,
		 40 + preferredSize.height * 2
		);
	}

	/*********************************************************
	重新布局组件。
 	*********************************************************/
	public void doLayout() {
		// The icon box is 50 high but the code row starts at 40, so the two overlap by 10 pixels.
		iconLabel.setBounds(0, 0, 60, 50);
		Dimension preferredSize = codeLabel.getPreferredSize();
		codeLabel.setBounds(0, 40, 60, preferredSize.height);
		nameLabel.setBounds(0, 40 + preferredSize.height, 60, preferredSize.height);
	}

	/*********************************************************
	绘制组件背景（选中时为渐变色）．
	<p>
	@param g 绘图句柄．
 	*********************************************************/
	protected void paintComponent(Graphics g) {
		Dimension size = getSize();
		Graphics2D g2 = (Graphics2D)g;

		if (selected) {
			GradientPaint paint = new GradientPaint(
			 0, 0, selectTop,
			 0, size.height, selectBot
			);
			g2.setPaint(paint);
		} else {
			g2.setColor(Color.white);
		}
		// Only the background is filled here; Swing paints the child labels over it afterwards.
		g2.fillRect(0, 0, size.width, size.height);
	}
}
