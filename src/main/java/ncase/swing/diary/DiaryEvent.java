package ncase.swing.diary;

import java.util.Vector;

/**  This class is a data holder for a diary event to be passed around via the listeners.<br>
*
**/

public class DiaryEvent {

  /**
  * This object is where the event has come from.
  **/
  private Object   eventSource  = null;

  /**
  * The tyep of event.
  **/
  private String   eventType    = null;

  /**
  * The titles of this event's properties to be used as text labels.
  **/
  private Vector   eventTitles  = null;

  /**
  * The values of this event's records.
  **/
  private Vector   eventValues  = null;

  /**
  * This creates a new event with a source.
  * @param src     The source of this event.
  **/
  public DiaryEvent( Object src ) {
    setSource( src );
  }

  /**
  * Get the source of this event.
  **/
  public Object getSource() {
    return eventSource;
  }

  /**
  * Get the type of this event.
  **/
  public String getType() {
    return eventType;
  }

  /**
  * Get a list of this event's titles.
  **/
  public String[] getValueTitles() {
    // Returns null when no title list has been set. Every element must be a String or the cast
    // throws.
    if ( eventTitles==null ) {
      return null;
    }
    String[] title = new String[ eventTitles.size() ];
    for( int t=0; t<title.length; t++ ) {
      title[t] = (String) eventTitles.get( t );
    }
    return title;
  }

  /**
  * Get a list of these event's values, matching the list of titles.
  **/
  public String[] getValues() {
    if ( eventValues==null ) {
      return null;
    }
    String[] value = new String[ eventValues.size() ];
    for( int v=0; v<value.length; v++ ) {
      value[v] = (String) eventValues.get( v );
    }
    return value;
  }

  /**
  * Get a particular title's value.
  **/
  public String getValue( String title ) {
    if ( eventValues==null ) {
      return null;
    }
    // Titles and values are paired by index, so with duplicate titles the first match wins. title
    // must be non-null, and a values list without a titles list throws here.
    for( int t=0; t<eventTitles.size(); t++ ) {
      String ttl = (String) eventTitles.get( t );
      if ( title.equals( ttl ) ) {
        return (String) eventValues.get( t );
      }
    }
    return null;
  }

  /**
  * Set the source of this event.
  **/
  public void setSource( Object source ) {
    eventSource = source;
  }

  /**
  * Set the type of this event.
  **/
  public void setType( String etype ) {
    eventType = etype;
  }

  /**
  * Set the event's title list.
  **/
  public void setTitles( Vector titles ) {
    // Keeps the caller's Vector itself, so later changes to it show through this event.
    eventTitles = titles;
  }

  /**
  * Set the event's value list.
  **/
  public void setValues( Vector values ) {
    eventValues = values;
  }

  /**
  * Set a particular title and its value.
  **/
  public void setValue( String title, String value ) {
    // Both lists must already be set. Appending to each keeps their indexes paired.
    eventTitles.add( title );
    eventValues.add( value );
  }

}

/* end of class DiaryEvent */
