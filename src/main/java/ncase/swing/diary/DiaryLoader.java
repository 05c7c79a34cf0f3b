package ncase.swing.diary;

/**
 * Holds no state and has nothing but its empty default constructor.
 */
public class DiaryLoader
{
  /**
  * Default constructor.
  **/
  public DiaryLoader() {
  }

}

/* end of class DiaryLoader */
