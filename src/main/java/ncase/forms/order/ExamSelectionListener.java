package ncase.forms.order;

/**
 * <p>ExamSelectionListener registers interest in changes of the exam selection.</p>
 *
 */
public interface ExamSelectionListener {
	/**
	 * Called with the new selection; the exam type depends on the caller.
	 */
	public void examSelectionChanged(Object exam);
}
