package ncase.forms.exam;

/**
 * These methods need to be used by the Exam Table form.
 * 
 */
public interface ExamListener {

    /**
     * This method will update the Exam Table
     */
    public void updateExamTable();

    /**
     * This method will prepare a table update with a selection list.
     * 
     * @param primaryKeys
     *            the list of db ExamCode (Primary Key)
     * @param types
     *            the list of ExamDescription (Primary Key)
     * @param columns
     *            the list of Modalities (Primary Key)
     * @param where
     *            the list of Requests (Primary Key)
     */
    public void selectExamRows(String[] primaryKeys, String[] types,
	    String[] columns, String[] where);

    /**
     * This method will delete a row in the db table
     * 
     * @param examcode
     *            of the exam to delete
     * @param description
     *            of the exam to delete
     * @param modality
     *            of the exam to delete
     * @param request
     *            of the exam to delete
     */
    public void deleteExamRow(String examcode, String description,
	    String modality, String request);

    /**
     * This method will prepare a table update to edit a row.
     * 
     * @param primaryKey
     *            the db ExamCode (Primary Key) to edit
     * @param oldType
     *            the old ExamDescription to edit
     * @param oldColumn
     *            the old Modality to edit
     * @param oldData
     *            the old Request to edit
     */
    public void updateExamRow(String primaryKey, String oldType,
	    String oldColumn, String oldData);

    /**
     * This method will prepare a table update to add a row.
     */
    public void insertExamRow();
}
