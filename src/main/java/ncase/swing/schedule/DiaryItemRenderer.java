/*
 * The calls the diary uses to drive an item panel: bounds, layout, paint and edit flags, data
 * binding, icon choice and the mouse handler; DiaryItem inherits the bounds, layout and enable
 * methods from Swing.
 */
package ncase.swing.schedule;

import java.awt.Image;
import java.awt.Rectangle;

import ncase.swing.MouseHandler;

public interface DiaryItemRenderer
	{
	public void setBounds(Rectangle r);
	public Rectangle getBounds();
	public void doLayout();
	public void setPaintable(boolean b);
	public boolean isPaintable();
	public void setChangable(boolean b);
	public boolean isChangable();
	/**
	 * In DiaryItem, start and end are minutes that are multiplied by pixels per minute.
	 */
	public void setValues(ScheduleItem v, int start, int end, boolean aChangable, boolean selected, boolean inSelected);
	public void setIconField(String tag);
	public void setIcon(Image img);
	public void setEnabled(boolean b);
	public void setMouseHandler(MouseHandler selH);
	public MouseHandler getMouseHandler();
	}
