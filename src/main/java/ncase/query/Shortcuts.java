/*
 * Builds a Swing scroll pane that starts on a home panel of grouped task links and swaps in one
 * page at a time (patient, request, booking, worklist and admin forms) in response to action
 * commands. Each click on a Task becomes an ActionEvent handled by actionPerformed, which disposes
 * the current page, builds the new one, records it in nextPage and notifies the page listener.
 * Back and forward moves follow the back and forward locations stored on the patient and request
 * forms, or the last page of a SideBarWindow. A patient completed in a form is kept on the home
 * panel as a filter, so that its request, diary and letter tasks can act on that patient.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import ncase.forms.AddEntityForm;
import ncase.forms.AddPatientToDBForm;
import ncase.forms.AddRequestForm;
import ncase.forms.FormEvent;
import ncase.forms.FormListener;
import ncase.forms.FrontDesk;
import ncase.forms.PostProcessing;
import ncase.forms.ReportWorklist;
import ncase.forms.ReportedList;
import ncase.forms.RisConfigorator;
import ncase.forms.UnconfirmedWorklist;
import ncase.forms.ValidationWorklist;
import ncase.forms.WorklistForm;
import ncase.forms.WorklistScheduler;
import ncase.swing.DiaryChangeListener;
import ncase.swing.DiaryTool;
import ncase.swing.DisplayPageListener;
import ncase.swing.LabelledPanel;
import ncase.swing.SideBarWindow;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.Disposable;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.letterManager.swing.LetterManagerPanel;

/**
 * The viewport view is the page on screen. Most methods here branch on its runtime type, so it
 * serves as the navigation state, together with nextPage and the links each form keeps to its
 * neighbours.
 */
public class Shortcuts extends JScrollPane implements SwingConstants, ActionListener, FormListener, LocaleListener {

	/**
	 * Receives dataLoaded(this) after each page change made here. It is not told about commands
	 * passed on to systemListener.
	 */
	private DisplayPageListener pageListener;
	/**
	 * Receives every action command that no branch of actionPerformed matches, for example
	 * "profile", "New=Referrer" or "New=Letter=<id>".
	 */
	private ActionListener systemListener;
	/**
	 * Kept so that each worklist or scheduler page created later can be given the same listener.
	 */
	private DiaryChangeListener diaryViewListener;
	/**
	 * Remembered even while no diary is showing, so that schedulers and unconfirmed-order
	 * worklists created later start with this filter.
	 */
	private String diaryFilter = null;
	/**
	 * The home panel. It lives for the whole life of this pane and is nulled only by dispose.
	 */
	private Tasks tasks;
	/**
	 * The page opened by the last command. hasNextPage and nextPage can return to it from the home
	 * panel; disposeCurrentPages resets it to null.
	 */
	private JComponent nextPage;

	private FrontDesk desk = null; // reused between visits, never disposed

	public Shortcuts() {
		super();

		setBackground(Color.white);
		// The pane is both the owner and the action listener of the task panel, so every task
		// click comes back into actionPerformed.
		tasks = new Tasks(this, this);
		setViewportView(tasks);
	}

	public void addDisplayPageListener(DisplayPageListener l) {
		pageListener = l;
	}

	/**
	 * Reads optional column settings keyed by the model's name and level. For example, a model
	 * named AddPatient at level 2 reads "Fields[AddPatient][2]". The model keeps its defaults when
	 * that key is unset, so callers must set the name before calling this.
	 */
	private void setFieldSpecs(QueryListModel model) {
		String customFieldSpecs = NCaseUI.getString("Fields[" + model.getName() + "][" + model.getLevel() + "]");
		if (customFieldSpecs != null) {
			model.setFieldPreferences(customFieldSpecs);
		}
	}

	public void addSystemListener(ActionListener l) {
		systemListener = l;
	}

	/**
	 * Gets its result by matching the command against fixed names and prefixes in order. The first
	 * match wins, and any unmatched command is handed to systemListener. Each page branch shows a
	 * wait cursor, disposes the old page, builds and wires the new one, stores it in nextPage,
	 * then fires dataLoaded.
	 */
	public void actionPerformed(ActionEvent event) {
		NCaseUI.notDead = true;
		String actionEventCommand = event.getActionCommand();

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Clears the blue hover colour left on the clicked task, since the page is about to change
		// under the mouse.
		tasks.unhighlightAll();

		if ("addp".equals(actionEventCommand)) {
			disposeCurrentPages();

			AddPatientToDBForm pForm = new AddPatientToDBForm();
			pForm.addFormListener(this);
			// A fresh RIS model is taken for each form. Its name must be set before setFieldSpecs,
			// because the settings key is built from it.
			RisListModel connection = QueryFactory.getRisConnection();
			connection.setName("AddPatient");
			setFieldSpecs(connection);

			setViewportView(pForm);
			pForm.setRisConnection(connection, new QueryResultsStep());
			nextPage = pForm;
		} else if ("findp".equals(actionEventCommand)) {
			disposeCurrentPages();

			AddPatientToDBForm pForm = new AddPatientToDBForm();
			pForm.setEditEnabled(false);
			pForm.addFormListener(this);
			RisListModel connection = QueryFactory.getRisConnection();
			connection.setName("FindPatient");
			setFieldSpecs(connection);

			setViewportView(pForm);
			pForm.setRisConnection(connection, new QueryResultsStep());
			nextPage = pForm;
		} else if (("apply".equals(actionEventCommand)) || ("cancel".equals(actionEventCommand))) {
			Component view = getViewport().getView();
			if ((view instanceof RisConfigorator) && ("apply".equals(actionEventCommand))) {
				((RisConfigorator)view).flush();
			}
			home();
		} else if ("addmodality".equals(actionEventCommand)) {
			disposeCurrentPages();

			AddEntityForm aeForm = new AddEntityForm();
			aeForm.addFormListener(this);

			setViewportView(aeForm);
			aeForm.setRisConnection(QueryFactory.getRisConnection());
			nextPage = aeForm;
		} else if ("frontdesk".equals(actionEventCommand)) {
			disposeCurrentPages();
			// The front desk is built once and reused. disposeForm skips FrontDesk unless it is
			// Disposable, which is checked first.
			if (desk == null) {
				desk = new FrontDesk();
			}
			setViewportView(desk);
			nextPage = desk;
		} else if ("staff".equals(actionEventCommand)) {
			disposeCurrentPages();

			UsersAndGroups uForm = new UsersAndGroups();
			setViewportView(uForm);
			uForm.setPacsConnection(NCaseUI.getString("Login.validator"));
			nextPage = uForm;
		} else if ("risconfig".equals(actionEventCommand)) {
			disposeCurrentPages();

			RisConfigorator rcForm = new RisConfigorator(this);
			setViewportView(rcForm);
			rcForm.setPacsConnection(NCaseUI.getString("Login.validator"));
			nextPage = rcForm;
		} else if ("wl=postprocess".equals(actionEventCommand)) {
			disposeCurrentPages();

			PostProcessing ppForm = new PostProcessing();
			setViewportView(ppForm);
			nextPage = ppForm;
		} else if ("wl=unreported".equals(actionEventCommand)) {
			disposeCurrentPages();

			ReportWorklist rwForm = new ReportWorklist();
			setViewportView(rwForm);
			nextPage = rwForm;
		} else if ("wl=unverified".equals(actionEventCommand)) {
			disposeCurrentPages();

			ValidationWorklist vwForm = new ValidationWorklist();
			setViewportView(vwForm);
			nextPage = vwForm;
		} else if ("wl=reports".equals(actionEventCommand)) {
			disposeCurrentPages();

			ReportedList rwForm = new ReportedList();
			setViewportView(rwForm);
			nextPage = rwForm;
		} else if ("wl=unconfirmed".equals(actionEventCommand)) {
			disposeCurrentPages();

			UnconfirmedWorklist uwForm = new UnconfirmedWorklist();
			// Each listener and the filter are passed on only when set, so a null value leaves the
			// worklist's own default in place.
			if (pageListener != null) uwForm.addDisplayPageListener(pageListener);
			if (diaryViewListener != null) uwForm.setDiaryViewListener(diaryViewListener);
			if (diaryFilter != null) uwForm.setDiaryFilter(diaryFilter);
			setViewportView(uwForm);
			nextPage = uwForm;
		} else if ("wl=unsentmail".equals(actionEventCommand)) {
			disposeCurrentPages();

			LetterManagerPanel uwForm = new LetterManagerPanel(getSize(), "*");
			setViewportView(uwForm);
			nextPage = uwForm;
		} else if (actionEventCommand.startsWith("reqfor=")) {
			Component view = getViewport().getView();

			// The patient comes from the home panel's current filter, the same patient whose id
			// was put into the "reqfor=<id>" command.
			AddRequestForm aForm = new AddRequestForm(tasks.getPatientFilter());
			aForm.addFormListener(this);
			if (view != tasks) {
				aForm.setBackLocation(view);
			}
			RisListModel connection = QueryFactory.getRisConnection();
			connection.setName("AddReqHistory");
			setFieldSpecs(connection);
			setViewportView(aForm);
			aForm.setRisConnection(connection);
			aForm.setPacsConnection(QueryFactory.getPacsConnection());
			nextPage = aForm;
		} else if (actionEventCommand.startsWith("letterfor=")) {
			// not handled here
		} else if (actionEventCommand.startsWith("bookfor=")) {
			disposeCurrentPages();

			WorklistScheduler bookingForm = new WorklistScheduler();
			bookingForm.setDiaryViewListener(diaryViewListener);
			setViewportView(bookingForm);
			if (diaryFilter != null) bookingForm.setDiaryFilter(diaryFilter);
			nextPage = bookingForm;
		} else if (actionEventCommand.equals("scheduler")) {
			disposeCurrentPages();

			WorklistScheduler bookingForm = new WorklistScheduler();
			bookingForm.setDiaryViewListener(diaryViewListener);
			setViewportView(bookingForm);
			if (diaryFilter != null) bookingForm.setDiaryFilter(diaryFilter);
			nextPage = bookingForm;
		} else if ((actionEventCommand.equals("book")) || (actionEventCommand.equals("wl=unscheduled"))) {
			disposeCurrentPages();

			WorklistScheduler bookingForm = new WorklistScheduler();
			bookingForm.setDiaryViewListener(diaryViewListener);
			setViewportView(bookingForm);
			if (diaryFilter != null) bookingForm.setDiaryFilter(diaryFilter);
			nextPage = bookingForm;
		} else if (systemListener != null) {
			systemListener.actionPerformed(event);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return; // events are redirected to the system, the system will update the page
		}

		if (pageListener != null) {
			pageListener.dataLoaded(this);
		}

        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Any page other than the home panel can go back, because previousPage falls back to home()
	 * when no other target exists.
	 */
	public boolean hasBackPage() {
		Component view = getViewport().getView();
		if (view instanceof Tasks) {
			return false;
		}
		return true;
	}

	/**
	 * True on the home panel when a page is remembered, or on a patient or request form that has a
	 * forward link. Every other page reports false.
	 */
	public boolean hasNextPage() {
		Component view = getViewport().getView();

		if ((view instanceof Tasks) && (nextPage != null)) {
			return true;
		} else if ((view instanceof AddPatientToDBForm) && (((AddPatientToDBForm)view).getForwardLocation() != null)) {
			return true;
		} else if ((view instanceof AddRequestForm) && (((AddRequestForm)view).getForwardLocation() != null)) {
			return true;
		}

		return false;
	}

	/**
	 * The instanceof tests run in order, so a form that is Disposable is disposed through that
	 * interface before any class-specific test is reached. A FrontDesk is left alone so that the
	 * shared desk field stays usable.
	 */
	private void disposeForm(Object form) {
		if (form instanceof Disposable) {
			((Disposable)form).dispose();
		} else if (form instanceof AddRequestForm){
			((AddRequestForm)form).dispose();
		} else if (form instanceof WorklistForm){
			((WorklistForm)form).dispose();
		} else if (form instanceof AddPatientToDBForm){
			((AddPatientToDBForm)form).dispose();
		} else if (form instanceof FrontDesk) {
			// the front desk instance is reused, so it is not disposed
		} else if (form instanceof RisConfigorator){
			((RisConfigorator)form).dispose();
		}
	}

	/**
	 * Disposes the page on screen and the pages one step away from it, then forgets nextPage. Only
	 * the directly linked back and forward forms are disposed, not forms linked further along.
	 */
	private void disposeCurrentPages() {

		// dispose the current form
		Component view = getViewport().getView();
		// For a sidebar window the page behind it is disposed before the window itself.
		if (view instanceof SideBarWindow) {
			JComponent lastPage = ((SideBarWindow)view).getLastPage();
			if (lastPage != null) {
				disposeForm(lastPage);
			}
		} else if (view instanceof AddRequestForm) {
			Object backForm = ((AddRequestForm)view).getBackLocation();
			if (backForm != null) {
				disposeForm(backForm);
			}
			Object forwardForm = ((AddRequestForm)view).getForwardLocation();
			if (forwardForm != null) {
				disposeForm(forwardForm);
			}
		} else if (view instanceof AddPatientToDBForm) {
			Object backForm = ((AddPatientToDBForm)view).getBackLocation();
			if (backForm != null) {
				disposeForm(backForm);
			}
			Object forwardForm = ((AddPatientToDBForm)view).getForwardLocation();
			if (forwardForm != null) {
				disposeForm(forwardForm);
			}
		}

		// The view itself is disposed last. When the view is the home panel, it matches none of
		// disposeForm's cases unless it is Disposable.
		disposeForm(view);
		nextPage = null;
	}

	/**
	 * Finds a diary that is either the page itself or the application overlay of a SideBarWindow.
	 * It returns null otherwise, so every diary getter below falls back to a default (false or 1)
	 * and every setter does nothing.
	 */
	private DiaryTool findDiary() {
		Component view = getViewport().getView();
		if (view instanceof DiaryTool) {
			return (DiaryTool)view;
		} else if (view instanceof SideBarWindow) {
			Component appOverlay = ((SideBarWindow)view).getApplicationOverlay();
			if (appOverlay instanceof DiaryTool) {
				return (DiaryTool)appOverlay;
			}
		}
		return null;
	}

	public boolean diaryIsVisible() {
		DiaryTool tool = findDiary();
		if (tool != null) {
			return true;
		}
		return false;
	}


	public boolean getCalendarVisible() {
		DiaryTool tool = findDiary();
		if (tool != null) {
			return tool.getCalendarVisible();
		}
		return false;
	}

	public boolean getModFilterVisible() {
		DiaryTool tool = findDiary();
		if (tool != null) {
			return tool.getModFilterVisible();
		}
		return false;
	}

	public boolean getSidebarVisible() {
		DiaryTool tool = findDiary();
		if (tool != null) {
			return tool.getSidebarVisible();
		}
		return false;
	}

	public boolean getSiteSelectorVisible() {
		DiaryTool tool = findDiary();
		if (tool != null) {
			return tool.getSiteSelectorVisible();
		}
		return false;
	}

	public void setCalendarVisible(boolean b) {
		DiaryTool tool = findDiary();
		if (tool != null) {
			tool.setCalendarVisible(b);
		}
	}

	public void setModFilterVisible(boolean b) {
		DiaryTool tool = findDiary();
		if (tool != null) {
			tool.setModFilterVisible(b);
		}
	}

	public void setSidebarVisible(boolean b) {
		DiaryTool tool = findDiary();
		if (tool != null) {
			tool.setSidebarVisible(b);
		}
	}

	public void setSiteSelectorVisible(boolean b) {
		DiaryTool tool = findDiary();
		if (tool != null) {
			tool.setSiteSelectorVisible(b);
		}
	}

	public void setPendingVisible(boolean b) {
		DiaryTool tool = findDiary();
		if (tool != null) {
			tool.setPendingVisible(b);
		}
	}

	public void setDiaryStyle(String style) {
		DiaryTool tool = findDiary();
		if (tool != null) {
			tool.setDiaryStyle(style);
		}
	}

	/**
	 * Stores the filter for pages created later, then applies it at once if a diary is showing.
	 */
	public void setDiaryFilter(String diaryFilter) {
		this.diaryFilter = diaryFilter;
		DiaryTool tool = findDiary();
		if (tool != null) {
			tool.setDiaryFilter(diaryFilter);
		}
	}

	/**
	 * Reports 1 day when no diary is showing, matching the "day" range.
	 */
	public int getDiaryDisplayDays() {
		DiaryTool tool = findDiary();
		if (tool != null) {
			return tool.getDiaryDisplayDays();
		}
		return 1;
	}

	/**
	 * Maps range names to a day count: day is 1, two is 2, week is 7, month is 31. Any other name,
	 * or no diary on screen, leaves the diary unchanged.
	 */
	public void setDiaryRange(String range) {
		DiaryTool diary = findDiary();
		if (diary == null) return;

		if ("day".equals(range)) {
			diary.setDiaryDisplayDays(1);
		} else if ("two".equals(range)) {
			diary.setDiaryDisplayDays(2);
		} else if ("week".equals(range)) {
			diary.setDiaryDisplayDays(7);
		} else if ("month".equals(range)) {
			diary.setDiaryDisplayDays(31);
		}
	}

	public void setDiaryPixelsPerMin(int pixelsPerMinute) {
		DiaryTool diary = findDiary();
		if (diary == null) return;

		diary.setDiaryPixelsPerMin(pixelsPerMinute);
	}

	public void setDateRange(String range) {
		DiaryTool diary = findDiary();
		if (diary == null) return;

		diary.setDateRange(range);
	}

	public boolean getProcedureVisible() {
		DiaryTool diary = findDiary();
		if (diary == null) return false;

		return diary.getProcedureVisible();
	}

	public void setProcedureVisible(boolean bool) {
		DiaryTool diary = findDiary();
		if (diary == null) return;

		diary.setProcedureVisible(bool);
	}

	public boolean getPendingVisible() {
		DiaryTool diary = findDiary();
		if (diary == null) return false;

		return diary.getPendingVisible();
	}

	/**
	 * Stores the listener for pages built later and applies it at once only when the current page
	 * is a worklist form.
	 */
	public void setDiaryViewListener(DiaryChangeListener l) {
		this.diaryViewListener = l;
		Component view = getViewport().getView();
		if (view instanceof WorklistForm) {
			((WorklistForm)view).setDiaryViewListener(l);
		}
	}

	/**
	 * Moves forward to nextPage from the home panel, or to the forward link of a patient or
	 * request form. A missing target leaves the page unchanged and sends no dataLoaded.
	 */
	public void nextPage() {
		Component view = getViewport().getView();
		if ((view instanceof Tasks) && (nextPage != null)) {
			setViewportView(nextPage);
			if (pageListener != null) {
				pageListener.dataLoaded(this);
			}
		} else if (view instanceof AddPatientToDBForm) {
			Object nextForm = ((AddPatientToDBForm)view).getForwardLocation();
			if (nextForm != null) {
				setViewportView((Component)nextForm);
				if (pageListener != null) {
					pageListener.dataLoaded(this);
				}
			}
		} else if (view instanceof AddRequestForm) {
			Object nextForm = ((AddRequestForm)view).getForwardLocation();
			if (nextForm != null) {
				setViewportView((Component)nextForm);
				if (pageListener != null) {
					pageListener.dataLoaded(this);
				}
			}
		}
	}

	/**
	 * Tries each back target in turn and calls home() when none applies. The page being left is
	 * not disposed here, so it stays reachable through the forward link set on the target.
	 */
	public void previousPage() {
		Component view = getViewport().getView();
		if (view instanceof SideBarWindow) {
			SideBarWindow sbView = (SideBarWindow)view;

			// An open overlay, for example a diary, counts as one back step. Closing it leaves the
			// sidebar window in place.
			if (sbView.getApplicationOverlay() != null) {
				sbView.removeApplicationOverlay();
				return;
			} else {
				JComponent lastPage = sbView.getLastPage();
				// The home panel is never shown through a back link. It is reached only by the
				// home() call below, which also disposes the pages.
				if ((lastPage != null) && (lastPage != tasks)) {
					if (lastPage instanceof AddRequestForm) {
						((AddRequestForm)lastPage).setForwardLocation(sbView);
					}
					setViewportView(lastPage);
					if (pageListener != null) {
						pageListener.dataLoaded(this);
					}
					return;
				}
			}
		} else if (view instanceof AddRequestForm) {
			AddRequestForm aview = (AddRequestForm)view;
			Object lastPage = aview.getBackLocation();
			// When stepping back from a request form to a patient form, the request form is set as
			// the patient form's forward link so that nextPage can return to it.
			if ((lastPage != null) && (lastPage != tasks)) {
				if (lastPage instanceof AddPatientToDBForm) {
					((AddPatientToDBForm)lastPage).setForwardLocation(aview);
				}
				setViewportView((JComponent)lastPage);
				if (pageListener != null) {
					pageListener.dataLoaded(this);
				}
				return;
			}
		} else if (view instanceof AddPatientToDBForm) {
			Object lastPage = ((AddPatientToDBForm)view).getBackLocation();
			if ((lastPage != null) && (lastPage != tasks)) {
				setViewportView((JComponent)lastPage);
				if (pageListener != null) {
					pageListener.dataLoaded(this);
				}
				return;
			}
		}

		// else... go home (tasks)
		home();
	}

	/**
	 * Acts only on FORM_COMPLETED events. A null payload means no patient, so the filter is
	 * cleared and the pane goes home. A request form that asks for a next form opens a scheduler.
	 * Any other form that asks for a next form opens a request form for the completed patient.
	 * Otherwise the patient becomes the home panel's filter.
	 */
	public void formUpdate(FormEvent event) {
		if (event.getEventType() == FormEvent.FORM_COMPLETED) {
			Hdr data = (Hdr)event.getFormData();

			if (data == null) {
				tasks.removePatientFilter(); // clear the patient filter
				nextPage = null;
				home();
				return;
			}

			// A request form completed without a next form goes home without changing the patient
			// filter.
			if (event.getSource() instanceof AddRequestForm) {
				if (event.getNextForm() != null) {
					Component view = getViewport().getView();

					// The request form is not disposed. It becomes the scheduler's last page, so
					// previousPage can step back to it.
					WorklistScheduler bookForm = new WorklistScheduler();
					bookForm.setDiaryViewListener(diaryViewListener);
					bookForm.setLastPage((JComponent)view);
					setViewportView(bookForm);
					if (diaryFilter != null) bookForm.setDiaryFilter(diaryFilter);

					if (pageListener != null) {
						pageListener.dataLoaded(this);
					}
					return;
				}
			} else {
				if (event.getNextForm() != null) {
					Component view = getViewport().getView();

					AddRequestForm aForm = new AddRequestForm(data);
					aForm.addFormListener(this);
					// The finished form stays alive as the back location of the new request form.
					aForm.setBackLocation(view);
					RisListModel connection = QueryFactory.getRisConnection();
					connection.setName("AddReqHistory");
					setFieldSpecs(connection);
					setViewportView(aForm);
					aForm.setRisConnection(connection);
					aForm.setPacsConnection(QueryFactory.getPacsConnection());

					if (pageListener != null) {
						pageListener.dataLoaded(this);
					}
					return;
				}
				// The patient chosen or saved is offered to the patient tasks (request, booking, letter).
				tasks.addPatientFilter(data);
			}

			// home() disposes the finished form. The patient filter set just above survives,
			// because the view is not yet the home panel at that point.
			home();
		}
	}

	/**
	 * Disposes the current pages, then shows the home panel. If the home panel is already showing,
	 * the patient filter is cleared instead, so pressing home twice forgets the chosen patient; in
	 * that case no dataLoaded is sent.
	 */
	public void home() {
		disposeCurrentPages();
		if (getViewport().getView() == tasks) {
			tasks.removePatientFilter();
			tasks.repaint();
			return;
		}
		setViewportView(tasks);

		if (pageListener != null) {
			pageListener.dataLoaded(this);
		}
	}

	public void setQueryFilter(Hashtable filter) {
		getViewport().getView();
	}

	public boolean hasDiary() {
		return (findDiary() != null);
	}

	public void showDiary() {
	}

	/**
	 * Font keys are compared ignoring case and act only when the matching form is on screen. The
	 * diary prefixes are tested with case-sensitive startsWith, and the broad "Diary." case must
	 * stay last, because "Diary.workingweek..." keys also start with "Diary.".
	 */
	public void updateProperty(String propertyName, String propertyValue) {
		Component view = getViewport().getView();
		if ("PatRegForm.Font".equalsIgnoreCase(propertyName)) {
			if (view instanceof AddPatientToDBForm) {
				((AddPatientToDBForm)view).setFormFont(propertyValue);
			}
		} else if ("PatRegFormTitle.Font".equalsIgnoreCase(propertyName)) {
			if (view instanceof AddPatientToDBForm) {
				((AddPatientToDBForm)view).setFormTitleFont(propertyValue);
			}
		} else if ("AddRequest.Font".equalsIgnoreCase(propertyName)) {
			if (view instanceof AddRequestForm) {
				((AddRequestForm)view).setFormFont(propertyValue);
			}
		} else if ("AddRequestTitle.Font".equalsIgnoreCase(propertyName)) {
			if (view instanceof AddRequestForm) {
				((AddRequestForm)view).setFormTitleFont(propertyValue);
			}
		} else if (("Diary.dateFont".equalsIgnoreCase(propertyName)) ||
			("Diary.day.minuteFont".equalsIgnoreCase(propertyName)) ||
			("Diary.day.hourFont".equalsIgnoreCase(propertyName)) ||
			("Diary.week.minuteFont".equalsIgnoreCase(propertyName)) ||
			("Diary.week.hourFont".equalsIgnoreCase(propertyName)) ||
			("Diary.todayFont".equalsIgnoreCase(propertyName))) {
			DiaryTool tool = findDiary();
			if (tool != null) {
				tool.updateDayFont();
			}
		} else if (propertyName.startsWith("Diary.workingweek")) {
			DiaryTool tool = findDiary();
			if (tool != null) {
				tool.updateWorkingDay();
			}
		} else if (propertyName.startsWith("diary.tooltip")) {
			DiaryTool tool = findDiary();
			if (tool != null) {
				tool.updateTooltip();
			}
		} else if (propertyName.startsWith("Diary.")) {
			DiaryTool tool = findDiary();
			if (tool != null) {
				tool.updateSymbols();
			}
		}
	}

	/**
	 * The first matching instanceof wins, so a subclass must be tested before its superclass. The
	 * English title is passed through translation and then gets "..." appended, for example
	 * "Tasks...".
	 */
	public String getShortcutTitle() {
		String title;

		Component view = getViewport().getView();
		if (view instanceof AddRequestForm) {
			title = "Add Request";
		} else if (view instanceof FrontDesk) {
			title = "Front Desk";
		} else if (view instanceof AddPatientToDBForm) {
			if (((AddPatientToDBForm)view).getEditEnabled()) {
				title = "Register a Patient";
			} else {
				title = "Find a Patient";
			}
		} else if (view instanceof AddEntityForm) {
			title = "Services";
		} else if (view instanceof UsersAndGroups) {
			title = "Users & Groups";
		} else if (view instanceof RisConfigorator) {
			title = "RIS Config";
		} else if (view instanceof WorklistScheduler) {
			title = "Add Booking";
		} else if (view instanceof LetterManagerPanel) {
			title = "Letters";
		} else if (view instanceof ValidationWorklist) {
			title = "Verify Reports";
		} else if (view instanceof ReportedList) {
			title = "Reports";
		} else if (view instanceof ReportWorklist) {
			title = "Report Worklist";
		} else if (view instanceof UnconfirmedWorklist) {
			title = "Unconfirmed Orders";
		} else if (view instanceof PostProcessing) {
			title = "Post Processing";
		} else {
			title = "Tasks";
		}

		return NCaseUI.getTranslation(title) + "...";
	}

	public Icon getShortcutIcon() {
		String icon;
		Component view = getViewport().getView();
		if (view instanceof AddRequestForm) {
			icon = "addreq.gif";
		} else if (view instanceof FrontDesk) {
			icon = "attended.gif";
		} else if (view instanceof AddPatientToDBForm) {
			if (((AddPatientToDBForm)view).getEditEnabled()) {
				icon = "newpatient.gif";
			} else {
				icon = "findpatient.gif";
			}
		} else if (view instanceof AddEntityForm) {
			icon = "triangulatero.gif";
		} else if (view instanceof UsersAndGroups) {
			icon = "group.gif";
		} else if (view instanceof RisConfigorator) {
			icon = "orgedit.gif";
		} else if (view instanceof WorklistScheduler) {
			icon = "appointment.gif";
		} else if (view instanceof LetterManagerPanel) {
			icon = "message.gif";
		} else if (view instanceof PostProcessing) {
			icon = "Fusion.gif";
		} else if (view instanceof ValidationWorklist) {
			icon = "addcheckbox.gif";
		} else if (view instanceof ReportedList) {
			icon = "reportapproved.gif";
		} else if (view instanceof ReportWorklist) {
			icon = "report.gif";
		} else if (view instanceof UnconfirmedWorklist) {
			icon = "unscheduledorders.gif";
		} else {
			icon = "schedule.gif";
		}

		// Loads a new icon on every call, sized to 24 by 24 pixels.
		Thumbnail thumb = new Thumbnail(NCaseUI.getIcon(icon));
		thumb.setPreferredSize(new Dimension(24,24));
		return thumb;
	}

	public Hdr getPatientFilter() {
		if (tasks == null) return null;

		return tasks.getPatientFilter();
	}

	/**
	 * The home panel is disposed and nulled first. disposeCurrentPages then disposes the page on
	 * screen, and the listeners are dropped last.
	 */
	public void dispose() {
		if (tasks != null) {
			tasks.dispose();
			tasks = null;
		}
		disposeCurrentPages();

		pageListener = null;
		systemListener = null;
		diaryViewListener = null;
		nextPage = null;
	}

	/**
	 * The page on screen is updated when it listens for locale changes. The hidden home panel is
	 * updated too, so that it shows the new language when reached. The check against the view
	 * avoids updating the home panel twice.
	 */
	public void updateUILocale() {
		Component view = getViewport().getView();
		if (view instanceof LocaleListener) {
			((LocaleListener)view).updateUILocale();
		}

		if ((tasks != null) && (view != tasks)) {
			tasks.updateUILocale();
		}
	}

	/**
	 * The home panel: three TaskGroups stacked vertically and laid out by hand. It also keeps the
	 * current patient and attaches that patient's sub-links to the request, diary and letter
	 * tasks.
	 */
	private static class Tasks extends JPanel implements MouseMotionListener, LocaleListener {

		/**
		 * The patient from the last completed form. It is null until one is chosen and again after
		 * removePatientFilter.
		 */
		private Hdr currentPatient;
		private final Shortcuts shortcuts;

		public Tasks(Shortcuts shortcuts, ActionListener l) {
			super();
			this.shortcuts = shortcuts;

			setBackground(new Color(202,202,254));
			// A null layout means doLayout below places every group by hand.
			setLayout(null);

			Color backgroundColor = Color.white;

			// Each enabled flag comes from a UI setting with the default shown, so a task can be
			// greyed out but it is still created. getTask and the patient filter methods depend on
			// the "addr", "book" and "New=Letter" tasks existing.
			TaskGroup patientGroup = new TaskGroup(shortcuts, l, "Diagnostic Orders"); // patient based tasks
			patientGroup.setBgColor(backgroundColor);
			patientGroup.setColumns(2);
			patientGroup.addTask("newpatient", "Register a Patient", "addp",
				NCaseUI.getBoolean("ExplorerTool.patient.register", true));
			patientGroup.addTask("findpatient", "Find a Patient", "findp");
			// Request and letter tasks start disabled and need a patient. Clicking them sends the
			// command of their patient sub-link, not "addr" or "New=Letter".
			patientGroup.addTask("addreq", "Add Request", "addr", false, true);
			patientGroup.addTask("diaryedit", "Diary", "book",
				NCaseUI.getBoolean("ExplorerTool.diary.enabled", true));
			patientGroup.addTask("referrer", "Referrer Management", "New=Referrer",
				NCaseUI.getBoolean("ExplorerTool.referrer.edit", true));
			patientGroup.addTask("mailbox", "Send a Letter", "New=Letter", false, true);
			add(patientGroup);

			TaskGroup queryFormGroup = new TaskGroup(shortcuts, l, "Worklists");
			queryFormGroup.setBgColor(backgroundColor);
			queryFormGroup.setColumns(2);
			queryFormGroup.addTask("unscheduledorders", "Unconfirmed Orders", "wl=unconfirmed");
			queryFormGroup.addTask("appointment", "Unscheduled Orders", "wl=unscheduled");
			queryFormGroup.addTask("attended", "Front Desk", "frontdesk",
				NCaseUI.getBoolean("ExplorerTool.canViewFrontDesk", true));
			queryFormGroup.addTask("Fusion", "Post Processing", "wl=postprocess",
				NCaseUI.getBoolean("ExplorerTool.canPostProcess", true));
			queryFormGroup.addTask("report", "Unreported Exams", "wl=unreported",
				NCaseUI.getBoolean("ExplorerTool.canViewUnreportedList", true));
			queryFormGroup.addTask("addcheckbox", "Unverified Reports", "wl=unverified",
				NCaseUI.getBoolean("ExplorerTool.canViewUnverifiedList", true));
			queryFormGroup.addTask("reportapproved", "Reports", "wl=reports",
				NCaseUI.getBoolean("ExplorerTool.canViewReports", true));
			queryFormGroup.addTask("message", "Unsent Correspondence", "wl=unsentmail");
			add(queryFormGroup);

			TaskGroup adminGroup = new TaskGroup(shortcuts, l, "Administrative Tools");
			adminGroup.setBgColor(backgroundColor);
			adminGroup.setColumns(2);
			adminGroup.addTask("editperson", "Profile", "profile");
			adminGroup.addTask("triangulatero", "Bookable Services", "addmodality",
				NCaseUI.getBoolean("explorertool.services.edit", true));
			adminGroup.addTask("lettertemplates", "Template Editor", "New=template",
				NCaseUI.getBoolean("explorertool.templates.edit", true));
			adminGroup.addTask("modality", "Procedures & Exams", "New=Procedure",
				NCaseUI.getBoolean("explorertool.exams.edit", true));
			adminGroup.addTask("pharmacy", "Pharmacy", "pharmacy", false);
			adminGroup.addTask("group", "Users & Groups", "staff",
				NCaseUI.getBoolean("explorertool.users.edit", false));
			adminGroup.addTask("orgedit", "RIS Configuration", "risconfig",
				NCaseUI.getBoolean("explorertool.risconfig.edit", true));
			add(adminGroup);

			addMouseMotionListener(this);
		}

		public void unhighlightAll() {
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				if (comp instanceof TaskGroup) {
					((TaskGroup)comp).unhighlightAll();
				}
			}
		}

		public void updateUILocale() {
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				if (comp instanceof LocaleListener) {
					((LocaleListener)comp).updateUILocale();
				}
			}
		}

		/**
		 * The first pass sizes each group to the panel's width, then takes the smallest
		 * non-negative left offset among them. The second pass stacks the groups from y = 4 and
		 * gives all of them that offset, so every group's task icons start in the same column.
		 */
		public void doLayout() {
			Dimension sz = getSize();
			int y = 0;
			int xLeftAlign = (sz.width / 2);
			// Before the panel has a size, half the preferred width is used as the starting
			// maximum.
			if (xLeftAlign <= 0) {
				xLeftAlign = getPreferredSize().width / 2;
			}
			// find the smallest left offset of the sub-blocks so that they can
			// all be aligned on the same column
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				Dimension cs = comp.getPreferredSize();

				if (comp instanceof TaskGroup) {
					// The width must be set before getXAlignment, which computes from the group's
					// current size.
					comp.setSize(new Dimension(sz.width, cs.height));

					// A negative offset, which occurs when a column is narrower than the widest
					// task, is ignored rather than used.
					int offset = ((TaskGroup)comp).getXAlignment();
					if ((offset >= 0) && (offset < xLeftAlign)) {
						xLeftAlign = offset;
					}
				}

				y += cs.height;
			}

			// now we lay out the subblocks
			y = 4;
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				Dimension cs = comp.getPreferredSize();
				// Groups are placed at their preferred height, so the height computed by
				// TaskGroup.getPreferredSize sets the spacing.
				comp.setBounds(0, y, sz.width, cs.height);

				if (comp instanceof TaskGroup) {
					((TaskGroup)comp).setXAlignment(xLeftAlign);
					comp.doLayout();
				}

				y += cs.height;
			}
		}

		public void mouseMoved(MouseEvent e) {
			NCaseUI.notDead = true;
		}

		public void mouseDragged(MouseEvent e) {
		}

		/**
		 * Gets its size from the widest group plus 32 pixels and the sum of the group heights plus
		 * 16. For example, groups of 300x200, 340x260 and 320x240 give 372x716.
		 */
		public Dimension getPreferredSize() {
			Dimension sz = new Dimension(0,0);

			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				Dimension cs = comp.getPreferredSize();

				if (cs.width > sz.width) {
					sz.width = cs.width;
				}

				sz.height += cs.height;
			}
			sz.width += 32;
			sz.height += 16;
			return sz;
		}

		/**
		 * Searches only the direct children of each group, so the patient sub-links held inside a
		 * Task are never returned. It returns the first match, or null for an unknown command.
		 */
		public Task getTask(String command) {
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				if (comp instanceof TaskGroup) {
					TaskGroup group = (TaskGroup)comp;
					for (int j=0; j<group.getComponentCount(); j++) {
						Component taskComp = group.getComponent(j);
						if (taskComp instanceof Task) {
							if (command.equals(((Task)taskComp).getCommand())) {
								return (Task)taskComp;
							}
						}
					}
				}
			}
			return null;
		}

		/**
		 * Each of the three tasks gets a sub-link for this patient, which the patient's fields are
		 * read to label, so the patient must not be null. The request and letter tasks are enabled
		 * only when the patient has at least one entry; the diary task keeps its own enabled
		 * state.
		 */
		public void addPatientFilter(Hdr patient) {
			currentPatient = patient;

			// The prefix and the patient id form the sub-link's command, for example
			// "reqfor=12345", which actionPerformed opens as a request form.
			getTask("addr").addPatientFilter(currentPatient, "reqfor", "For");
			getTask("addr").setEnabled((currentPatient != null) && (currentPatient.size() > 0));
			getTask("book").addPatientFilter(currentPatient, "bookfor", "For");
			getTask("New=Letter").addPatientFilter(currentPatient, "New=Letter", "To");
			getTask("New=Letter").setEnabled((currentPatient != null) && (currentPatient.size() > 0));
		}

		/**
		 * Detaches the sub-links and disables the two tasks that cannot act without a patient. The
		 * diary task stays usable without a patient.
		 */
		public void removePatientFilter() {
			currentPatient = null;

			getTask("addr").removePatientFilter();
			getTask("addr").setEnabled(false);
			getTask("book").removePatientFilter();
			getTask("New=Letter").removePatientFilter();
			getTask("New=Letter").setEnabled(false);
		}

		public Hdr getPatientFilter() {
			return currentPatient;
		}

		/**
		 * Disposes every group and task before removing them, then drops the patient.
		 */
		public void dispose() {
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				if (comp instanceof TaskGroup) {
					((TaskGroup)comp).dispose();
				}
			}
			removeAll();

			// When no patient is set, the call throws on null, and that exception is ignored like
			// any other.
			try {
				currentPatient.clear();
			} catch (Exception ex) {
			}

			currentPatient = null;
		}
	}

	/**
	 * A labelled block of Task links laid out in a grid. Rows fill left to right, and every task
	 * starts at a shared left offset, which the home panel may set.
	 */
	private static class TaskGroup extends LabelledPanel implements LocaleListener {

		private ActionListener l;
		/**
		 * The left offset for the first column. It starts at -1, and any value of zero or less
		 * makes doLayout compute its own offset.
		 */
		private int alignX;
		private int columns;
		private final Shortcuts shortcuts;

		public TaskGroup(Shortcuts shortcuts, ActionListener l, String label) {
			super(label);
			this.shortcuts = shortcuts;

			columns = 1;
			setOpaque(false);
			setLayout(null);
			this.l = l;
			alignX = -1;
			setFont(NCaseUI.getFont("TaskGroup.Font", new Font("Arial", Font.BOLD, 14)));
		}

		public void addTask(String task, String title, String command) {
			addTask(task, title, command, true, false);
		}

		public void addTask(String task, String title, String command, boolean enabled) {
			addTask(task, title, command, enabled, false);
		}

		/**
		 * The panel's listener becomes the task's listener. setEnabled is called only to disable,
		 * so enabled tasks keep their label's default state.
		 */
		public void addTask(String task, String title, String command, boolean enabled, boolean addPatient) {
			Task t = new Task(shortcuts, task, title, command, l, "");
			t.setRequiresPatient(addPatient);
			if (!enabled) {
				t.setEnabled(enabled);
			}
			add(t);
		}

		public void setColumns(int columns) {
			this.columns = columns;
		}

		/**
		 * Places tasks into columns of equal width. For a width of 400 and 2 columns, each column
		 * is 200 wide, tasks 0 and 1 sit at offsets x and x+200, and task 2 starts a new row at x.
		 * Each row adds the height of its last task plus a 16-pixel gap.
		 */
		public void doLayout() {
			Dimension sz = getSize();
			Insets insets = getInsets();

			int xLeftAlign = alignX;
			if (xLeftAlign <= 0) {
				xLeftAlign = getXAlignment();
			}

			int y = insets.top;

			int layoutIndex = 0;
			int columnWidth = (sz.width / columns);
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				Dimension cs = comp.getPreferredSize();

				if (comp instanceof Task) {
					// Only Task children count toward the column index, so other children do not
					// shift the grid.
					int column = (layoutIndex % columns);
					comp.setBounds(xLeftAlign + (column * columnWidth), y, cs.width, cs.height);
					if (column == columns-1) {
						y += cs.height + 16;
					}
					layoutIndex++;
				} else {
					// ignore the left alignment here.
					comp.setBounds(0, y, sz.width, cs.height);
					y += cs.height + 16;
				}
			}
		}

		public void unhighlightAll() {
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				if (comp instanceof Task) {
					((Task)comp).unhighlight();
				}
			}
		}

		public void updateUILocale() {
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				if (comp instanceof LocaleListener) {
					((LocaleListener)comp).updateUILocale();
				}
			}
		}

		/**
		 * Centres the widest task within one column. For a width of 400, 2 columns and a widest
		 * task of 150, the result is (200 - 150) / 2 = 25 plus the left inset. The result is
		 * negative when the widest task is wider than a column.
		 */
		public int getXAlignment() {
			// here we iterate and find the longest label, then centre things under that distance

			int maxWidth = 0;

			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				if (comp instanceof Task) {
					Dimension ts = comp.getPreferredSize();
					if (ts.width > maxWidth) {
						maxWidth = ts.width;
					}
				}
			}

			Dimension sz = getSize();
			return ((sz.width / columns) - maxWidth) / 2 + getInsets().left;
		}

		public void setXAlignment(int offset) {
			alignX = offset;
		}

		/**
		 * Adds one row height for each task that starts a row; applying % columns twice gives the
		 * same result as applying it once. For example, six tasks 48 high in 2 columns give 3 ×
		 * (48 + 16) = 192 plus insets. The width is twice the widest task, plus 32 and the side
		 * insets.
		 */
		public Dimension getPreferredSize() {
			Dimension sz = new Dimension(0,0);
			int layoutIndex = 0;
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				Dimension cs = comp.getPreferredSize();

				if (comp instanceof Task) {
					if (cs.width > sz.width) {
						sz.width = cs.width;
					}
					if (layoutIndex % columns % columns == 0) {
						sz.height += cs.height + 16;
					}
					layoutIndex++;
				} else {
					sz.height += cs.height + 16;
				}
			}
			sz.width *= 2;
			sz.width += 32;

			Insets insets = getInsets();
			sz.width += insets.left + insets.right;
			sz.height += insets.top + insets.bottom;

			return sz;
		}

		public void dispose() {
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				if (comp instanceof Task) {
					((Task)comp).dispose();
				}
			}
			removeAll();

			l = null;
		}
	}

	/**
	 * A clickable icon-and-text link. Its enabled state lives in its label rather than in the
	 * panel, and it can hold a nested Task for the current patient, shown below the label and
	 * indented.
	 */
	private static class Task extends JPanel implements MouseListener, MouseMotionListener, LocaleListener {

		private String action;
		private ActionListener l;
		private String description;
		/**
		 * A patient sub-link. After removePatientFilter it stays referenced but has no parent,
		 * which is why hasPatientLink also checks getParent.
		 */
		private Task patientTask;
		private String taskName;

		/**
		 * When true, a click only has an effect through the patient sub-link, and hover
		 * highlighting is suppressed while no sub-link is attached.
		 */
		private boolean requiresPatient;
		private final Shortcuts shortcuts;

		/**
		 * Loads the named image twice: one 48x48 copy for normal display and a second copy,
		 * disabled, that the label shows when greyed out.
		 */
		public Task(Shortcuts shortcuts, String icon, String title, String command, ActionListener l, String description) {
			this(shortcuts, new Thumbnail(NCaseUI.getIcon(icon + ".gif")), title, command, l, description);

			getThumb().setPreferredSize(new Dimension(48,48));
			Thumbnail disabled = new Thumbnail(NCaseUI.getIcon(icon + ".gif"));
			disabled.setPreferredSize(new Dimension(48,48));
			disabled.setEnabled(false);
			setDisabledIcon(disabled);
			requiresPatient = false;
		}

		/**
		 * The label is the only child at index 0; getLabel, setFont, setForeground, setEnabled and
		 * isEnabled all rely on that index. Only the label gets click events.
		 */
		public Task(Shortcuts shortcuts, Thumbnail thumb, String title, String command, ActionListener l, String description) {
			super();
			this.shortcuts = shortcuts;

			action = command;
			taskName = title;
			this.description = description;
			this.l = l;

			setLayout(null);
			setOpaque(false);

			JLabel label = new JLabel(NCaseUI.getTranslation(title), thumb, LEFT);
			label.addMouseListener(this);
			label.addMouseMotionListener(this);
			add(label);

			// Sets the configured font and translated text right after the label exists, so a new
			// task shows the current language.
			updateUILocale();

			addMouseMotionListener(this);
		}

		/**
		 * Also updates a patient sub-link, even one currently detached, so it is already
		 * translated if it is shown again.
		 */
		public void updateUILocale() {
			if (patientTask != null) {
				patientTask.updateUILocale();
			}

			// translate the task name
			if (taskName == null) {
				return;
			}
			String label = NCaseUI.getTranslation(taskName);
			Font f = NCaseUI.getFont("Task.Font", new Font("Arial", Font.BOLD, 18));
			// canDisplayUpTo returns -1 when the font can draw the whole string. Otherwise it
			// returns the index of the first character it cannot draw, and a font able to draw the
			// text is asked for.
			if (f.canDisplayUpTo(label) >= 0) {
				f = NCaseUI.getCapableFont("Task.Font", label, f);
			}
			getLabel().setFont(f);
			getLabel().setText(label);
		}

		public void setRequiresPatient(boolean r) {
			requiresPatient = r;
		}

		public void setDisabledIcon(Icon icon) {
			getLabel().setDisabledIcon(icon);
		}

		public Thumbnail getThumb() {
			Icon icon = getLabel().getIcon();
			if (icon instanceof Thumbnail) {
				return (Thumbnail)icon;
			}
			return null;
		}

		public void unhighlight() {
			getLabel().setForeground(Color.black);
			if (patientTask != null) {
				patientTask.unhighlight();
			}
		}

		public String getTaskName() {
			return taskName;
		}

		public JLabel getLabel() {
			if (getComponentCount() > 0) {
				return (JLabel)getComponent(0);
			}
			return null;
		}

		/**
		 * True only when a sub-link exists and is still attached to this task.
		 */
		protected boolean hasPatientLink() {
			return (patientTask != null) && (patientTask.getParent() != null);
		}

		protected String getCommand() {
			return action;
		}

		/**
		 * For a task that needs a patient, this returns the sub-link's command, such as
		 * "bookfor=12345", or an empty string when no patient is attached.
		 */
		protected String getTaskCommand() {
			if (requiresPatient) {
				if (hasPatientLink()) {
					return patientTask.getCommand();
				}
				return "";
			}
			return action;
		}

		/**
		 * Forwards the font to the label. The null check covers calls made from the JPanel
		 * constructor, before the label is added.
		 */
		public void setFont(Font newFont) {
			JLabel label = getLabel();
			if (label != null) {
				label.setFont(newFont);
			}
		}

		public void setForeground(Color color) {
			JLabel label = getLabel();
			if (label != null) {
				label.setForeground(color);
			}
		}

		/**
		 * The label sits at the top left. A patient sub-link goes directly under it, 52 pixels in,
		 * so that it lines up just past a 48-pixel icon.
		 */
		public void doLayout() {
			Dimension cs = getLabel().getPreferredSize();
			getLabel().setBounds(0,0,cs.width,cs.height);

			if (patientTask != null) {
				Dimension ps = patientTask.getPreferredSize();
				patientTask.setBounds(52, cs.height, ps.width, ps.height);
			}
		}

		/**
		 * For a 200x48 label and a 180x18 sub-link, the width is max(200, 180 + 56) = 236 and the
		 * height is 48 + 18 = 66.
		 */
		public Dimension getPreferredSize() {
			Dimension sz = getLabel().getPreferredSize();
			if (patientTask != null) {
				Dimension ts = patientTask.getPreferredSize();
				ts.width += 56;
				if (ts.width > sz.width) {
					sz.width = ts.width;
				}
				sz.height += ts.height;
			}
			return sz;
		}

		public void mouseMoved(MouseEvent e) {
			NCaseUI.notDead = true;
		}

		public void mouseDragged(MouseEvent e) {
		}

		/**
		 * Hover turns the label blue only when a click would do something.
		 */
		public void mouseEntered(MouseEvent e) {
			if (!isEnabled()) {
				return;
			}
			if (requiresPatient && !hasPatientLink()) {
				return;
			}

			getLabel().setForeground(Color.blue);
			repaint();
		}

		public void mouseExited(MouseEvent e) {
			if (!isEnabled()) {
				return;
			}
			if (requiresPatient && !hasPatientLink()) {
				return;
			}

			getLabel().setForeground(Color.black);
			repaint();
		}

		/**
		 * Fires on press, not on click. Disabled tasks are ignored.
		 */
		public void mousePressed(MouseEvent e) {
			if (!isEnabled()) {
				return;
			}

			if (l != null) {
				String command;
				// A task that needs a patient sends its sub-link's command. Otherwise it sends its
				// own command. A task that needs a patient but has no link sends its plain
				// command, such as "addr".
				if (requiresPatient && hasPatientLink()) {
					command = getTaskCommand();
				} else {
					command = getCommand();
				}
				l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
			}
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
		}

		/**
		 * Any earlier sub-link is removed before a new one is built from the patient's fields, so
		 * there is at most one attached.
		 */
		public void addPatientFilter(Hdr patient, String prefix, String bindingWord) {
			if (patientTask != null) {
				remove(patientTask);
			}
			// The fallback literal is used as the id when that field is missing, so the sub-link
			// command still gets a value after the "=".
			String patientId = patient.getString("[0x0010][0x0020]", "PJX?");
			Thumbnail newTriangle = new Thumbnail(NCaseUI.getIcon("plus.gif"));
			newTriangle.setPreferredSize(new Dimension(18,18));
			// The label reads as task name, binding word, name with carets turned into spaces, and
			// the id. For example, "Add Request For A B ID:12345" with the command "reqfor=12345".
			// The sub-link shares this task's listener, so clicking it sends that command
			// directly.
			patientTask = new Task(shortcuts, newTriangle,
				getTaskName()
				+ " " + bindingWord + " "
				+ patient.getString("[0x0010][0x0010]", "").replace('^', ' ')
				+ " ID:" + patientId,
				prefix + "=" + patientId, l, "");
			patientTask.setFont(NCaseUI.getFont("TaskOption.Font", new Font("Arial", Font.PLAIN, 14)));
			patientTask.setForeground(new Color(40,80,40));
			// The sub-link copies this task's current enabled state; a later setEnabled on this
			// task changes both.
			patientTask.setEnabled(isEnabled());
			add(patientTask);
		}

		/**
		 * Stores the state on the label and the sub-link only. The panel's own enabled flag is
		 * never changed, which is why isEnabled is overridden to read the label.
		 */
		public void setEnabled(boolean enabled) {
			if (patientTask != null) {
				patientTask.setEnabled(enabled);
			}
			JLabel label = getLabel();
			if (label != null) {
				label.setEnabled(enabled);
			}
		}

		/**
		 * Returns false while no label exists, for example during construction.
		 */
		public boolean isEnabled() {
			JLabel label = getLabel();
			if (label != null) {
				return label.isEnabled();
			}
			return false;
		}

		/**
		 * Detaches the sub-link but keeps the reference. hasPatientLink then reports false, and a
		 * later addPatientFilter replaces it.
		 */
		public void removePatientFilter() {
			if (patientTask != null) {
				remove(patientTask);
			}
		}

		/**
		 * Disposes the sub-link first, then clears this task's strings and listener, so later
		 * clicks fire nothing.
		 */
		public void dispose() {
			if (patientTask != null) {
				patientTask.dispose();
				patientTask = null;
			}
			l = null;
			action = null;
			description = null;
			taskName = null;
			removeAll();
		}
	}
}
