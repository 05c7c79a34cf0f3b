/*
 * A Swing panel that wraps one RisDiary and fills its whole area with it. Display, visibility,
 * style and query settings are passed straight through to the diary. The panel registers itself as
 * the diary's listener when it is built. Its boolean callbacks accept every request by returning
 * true, and its notification callbacks do nothing. Setting query parameters or a date range
 * re-runs the diary query at once.
 */
package ncase.forms;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.JPanel;

import ncase.query.ListModelRenderer;
import ncase.query.RisDiary;
import ncase.swing.DiaryChangeListener;
import ncase.swing.DiaryTool;
import ncase.swing.diary.DiaryEvent;
import ncase.swing.diary.DiaryListener;
import ncase.tree.RisListModel;
import ncase.util.Hdr;
import ncase.util.LocaleListener;

public class AddBookingForm extends JPanel
	implements DiaryTool, DiaryListener, LocaleListener
{
	private FormListener formListener;
	private RisListModel risConnection;
	private Object backLocation;
	private RisDiary form;

	public AddBookingForm(Hdr hdr)
	{
		setLayout(null); // the diary is sized by doLayout
		form = new RisDiary("Bookings...");
		// The diary reports its events back to this panel through the DiaryListener methods below.
		form.addDiaryListener(this);
		add(form);
	}

	public void setRisConnection(RisListModel risConnection, ListModelRenderer renderer) {}

	public void setQueryParams(Hashtable params)
	{
		// The parameters are replaced and the query runs straight away, so callers need no
		// separate query call.
		form.setQueryParams(params);
		form.doQuery();
	}

	public void doLayout()
	{
		Dimension size = getSize();
		// The panel's full current size is used, so the diary is stretched to fill it on every
		// layout pass.
		form.setBounds(0, 0, size.width, size.height);
	}

	public Dimension getPreferredSize()
	{
		// The preferred size comes from the diary alone, because it is the panel's only child.
		return form.getPreferredSize();
	}

	public void addFormListener(FormListener formListener)
	{
		// Only one listener is held, so a second call replaces the first rather than adding to it.
		this.formListener = formListener;		
	}

	public void setDiaryViewListener(DiaryChangeListener diaryViewListener)
	{
		// Unlike addFormListener, this listener is handed to the diary, which adds it to its own
		// listeners.
		form.addDiaryChangeListener(diaryViewListener);
	}

	public boolean getModFilterVisible()
	{
		return form.getModFilterVisible();
	}

	public void setModFilterVisible(boolean visible)
	{
		form.setModFilterVisible(visible);
	}

	public boolean getCalendarVisible()
	{
		return form.getCalendarVisible();
	}

	public void setCalendarVisible(boolean visible)
	{
		form.setCalendarVisible(visible);
	}

	public void setPendingVisible(boolean visible)
	{
		form.setPendingVisible(visible);
	}

	public boolean getSidebarVisible()
	{
		return form.getSidebarVisible();
	}

	public void setSidebarVisible(boolean visible)
	{
		form.setSidebarVisible(visible);
	}

	public boolean getSiteSelectorVisible()
	{
		return form.getSiteSelectorVisible();
	}

	public void setSiteSelectorVisible(boolean visible)
	{
		form.setSiteSelectorVisible(visible);
	}

	public boolean getProcedureVisible()
	{
		return form.getProcedureVisible();
	}

	public void setProcedureVisible(boolean visible)
	{
		form.setProcedureVisible(visible);
	}

	public boolean getPendingVisible()
	{
		return form.getPendingVisible();
	}

	/**
	 * Matching is case-sensitive and null falls to type 1, so "Pages" or null both give renderer
	 * type 1.
	 */
	public void setDiaryStyle(String diaryStyle)
	{
		// renderer type 0 is the "pages" style, 1 any other style
		if ("pages".equals(diaryStyle))
		{
			form.setRendererType(0);
		}
		else
		{
			form.setRendererType(1);
		}
	}

	public int getDiaryDisplayDays()
	{
		return form.getDisplayDays();
	}

	public void setDiaryDisplayDays(int diaryDisplayDays)
	{
		form.setDisplayDays(diaryDisplayDays);
	}

	public void setDiaryPixelsPerMin(int diaryPixelsPerMin)
	{
		form.setPixelsPerMinute(diaryPixelsPerMin);
	}

	public void setDateRange(String dateRange)
	{
		// The diary's current parameters are kept and only the date-range entry is set or
		// overwritten before the query is re-run.
		Hashtable queryParams = form.getQueryParams();
		queryParams.put("[0x0008][0x0020]", dateRange);
		form.setQueryParams(queryParams);
		form.doQuery();
	}

	public void setDiaryFilter(String modType)
	{
		form.setDiaryFilter(modType);
	}

	/**
	 * Returning true lets the diary go ahead with the request.
	 */
	public boolean diaryScheduleQuery(DiaryEvent evt)
	{
		return true;
	}

	public boolean diaryEditEvent(DiaryEvent evt)
	{
		return true;
	}

	public boolean diaryAddExamEvent(DiaryEvent evt)
	{
		return true;
	}

	public void diaryQueryBgEvent(DiaryEvent evt)
	{
	}

	public boolean diaryScheduleInsert(DiaryEvent evt)
	{
		return true;
	}

	public boolean diaryScheduleUpdate(DiaryEvent evt)
	{
		return true;
	}

	public boolean diaryScheduleRemove(DiaryEvent evt)
	{
		return true;
	}

	public boolean diaryScheduleCancel(DiaryEvent evt)
	{
		return true;
	}

	public void diaryInsertEvent(DiaryEvent evt)
	{
	}

	public void diaryUpdateEvent(DiaryEvent evt)
	{
	}

	public void diaryDeleteEvent(DiaryEvent evt)
	{
	}

	/**
	 * The value is stored only so callers can read it back through getBackLocation.
	 */
	public void setBackLocation(Object backLocation)
	{
		this.backLocation = backLocation;
	}

	public Object getBackLocation()
	{
		return backLocation;
	}

	public void updateWorkingDay() 
	{
		form.updateWorkingDay();
	}

	public void updateDayFont() 
	{
		form.updateDayFont();
	}

	public void updateSymbols() 
	{
		form.updateSymbols();
	}

	public void updateTooltip() 
	{
		form.updateTooltip();
	}

	public void dispose()
	{
		// Each dispose call sits in its own try, so a failure in the first one does not skip the
		// second.
		try
		{
			this.form.dispose();
		}
		catch (Exception e)
		{
			// do nothing
		}

		try
		{
			this.risConnection.dispose();
		}
		catch (Exception e)
		{
			// do nothing
		}		

		// After this, every method except updateUILocale uses form without a null check and must
		// not be called.
		this.form = null;
		this.formListener = null;
		this.risConnection = null;
		this.backLocation = null;
		
		removeAll();
	}
	
	public void updateUILocale()
	{
		// The null check lets a locale change arrive after dispose without failing.
		if (form != null) form.updateUILocale();
	}
}
