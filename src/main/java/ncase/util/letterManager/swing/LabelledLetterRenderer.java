/*
 * A titled panel that shows a LetterRenderer inside a borderless scroll pane filling the area
 * within its insets. Its public methods pass calls straight on to the renderer: loading state,
 * printing, template areas, active content and page selection. The preferred size is the
 * renderer's preferred size plus the insets, so when the panel is large enough the whole letter
 * shows without scrolling.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

import ncase.swing.LabelledPanel;
import ncase.util.NCaseUI;

public class LabelledLetterRenderer extends LabelledPanel {
	protected LetterRenderer letterRenderer;
	protected JScrollPane scpLetRen;

	public LabelledLetterRenderer() {
		this.setLayout(null);
		this.setTitle(NCaseUI.getTranslation("Letter Viewer"));
		this.setTitleFont(new Font("Arial", Font.BOLD, 12));
		this.setBgColor(new Color(202,202,254));
		letterRenderer = new LetterRenderer();
		scpLetRen = new JScrollPane(letterRenderer);
		scpLetRen.setBorder(null);
		this.add(scpLetRen);
	}

	/**
	 * The repaint makes the loading state show at once rather than at the next unrelated repaint.
	 */
	public void showIsLoading(boolean blnLoading) {
		letterRenderer.showIsLoading(blnLoading);
		letterRenderer.repaint();
	}

	public void print() {
		letterRenderer.print();
	}

	public void showTemplateAreas(Rectangle[] rcList) {
		letterRenderer.showTemplateAreas(rcList);
	}

	public void addActiveContent(Component[] cpList) {
		letterRenderer.addActiveContent(cpList);
	}

	/**
	 * Passes the page number, its components and its template rectangles together; how they are
	 * matched up is left to LetterRenderer.
	 */
	public void selectPage(int intPage, Component[] cpList, Rectangle[] rcList) {
		letterRenderer.selectPage(intPage,cpList,rcList);
	}

	public void doLayout() {
		Insets ins = this.getInsets();
		Dimension size = this.getSize();
		
		// The scroll pane, not the renderer, is sized to the inner area, so a renderer larger than
		// this gets scrollbars.
		scpLetRen.setBounds(ins.left,ins.top,size.width-(ins.left+ins.right),size.height-(ins.top+ins.bottom));
	}
	
	public Dimension getPreferredSize() {
		Insets ins = this.getInsets();
		Dimension szePreferred = letterRenderer.getPreferredSize();
		szePreferred.width += (ins.left + ins.right);
		szePreferred.height += (ins.top + ins.bottom);
		return szePreferred;
	}
}
