package ncase.swing.diary;

/**  This interface is used to provide the diary's user with notification of
*   events.<br>
*
**/

public interface DiaryListener {

  /**
   * Implementors must supply all eleven callbacks. The schedule and edit ones return a boolean,
   * while the insert, update, delete and background-query ones return nothing.
   */
  public boolean diaryScheduleQuery(  DiaryEvent evt );
  public boolean diaryScheduleInsert( DiaryEvent evt );
  public boolean diaryScheduleUpdate( DiaryEvent evt );
  public boolean diaryScheduleRemove( DiaryEvent evt );
  public boolean diaryScheduleCancel( DiaryEvent evt );

  public boolean diaryEditEvent(    DiaryEvent evt );
  public boolean diaryAddExamEvent( DiaryEvent evt );

  public void diaryInsertEvent(   DiaryEvent evt );
  public void diaryUpdateEvent(   DiaryEvent evt );
  public void diaryDeleteEvent(   DiaryEvent evt );
  public void diaryQueryBgEvent(  DiaryEvent evt );

}

/* end of listener DiaryListener */
