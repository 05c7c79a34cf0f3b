/*
 * Describes one fixed-width column of a text record by an inclusive character range, a name and
 * display settings: whether it is shown, whether it is part of the record identifier, a preferred
 * length in characters, a preferred width and optional date and time formats. ListFields keeps
 * these in order and uses each range to cut values out of a line, write new values back in and
 * total up column widths.
 */
package ncase.util;

import java.io.Serializable;

//===========================================================================
public class ListField implements Serializable, Cloneable {

    private String  fieldName = "";
    private int     startChar = 0; // position of the first char of this field in the record (zero based)
    private int     endChar = 0; // position of the last char of this field in the record (zero based)
    private int     modelIndex = 0;
    private int     fieldIndex = 0;
    private int     preferredLength = 0;  // display length; 0 means length()
    private int     preferredWidth = 0;
    private int     minWidth = 0;
    private int     maxWidth = 0;
    private String  dateFormat = null;
    private String  timeFormat = null;
    
    /**
     * Visibility and identifier membership both start true, so a new field is shown and is part of
     * the key built by ListFields.getIdentifier until turned off.
     */
    private boolean visible = true;
    private boolean identifier = true;

    /**
     * Parses a range such as "5,9" into start 5 and end 9. A spec without a comma or with
     * non-numbers is reported on standard output instead of thrown, and start and end keep 0,
     * except that "5,x" sets start to 5 and leaves end at 0.
     */
    public ListField(String range, int index) {
        fieldIndex = index;
        try {
            startChar = Integer.parseInt(range.substring(0, range.indexOf(",")));
            endChar = Integer.parseInt(range.substring(range.indexOf(",")+1));
        } catch(Exception e) {
           System.out.println("NCase bad ListField spec => " + range);
        }
    }

    public ListField(int s, int e, int index) {
        fieldIndex = index;
        startChar = s;
        endChar = e;
    }

    public String getName() {
        return(fieldName);
    }

    public void setName(String name) {
        if(name == null)
            name = "";
        fieldName = name;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setIdentifier(boolean i) {
        identifier = i;
    }

    public boolean getIdentifier() {
        return identifier;
    }

    /**
     * Both ends are inclusive, so start 5 and end 9 give 5 characters; a field left at 0,0 has
     * length 1.
     */
    public int length() {
        return(endChar - startChar + 1);
    }

    public int start() {
        return(startChar);
    }

    public void setStart(int start) {
        startChar = start;
    }

    public int end() {
        return(endChar);
    }

    public void setEnd(int end) {
        endChar = end;
    }

    public int getFieldIndex() {
        return(fieldIndex);
    }

    public void setFieldIndex(int index) {
        fieldIndex = index;
    }

    public int getModelIndex() {
        return(modelIndex);
    }

    public void setModelIndex(int index) {
        modelIndex = index;
    }

    public void setPreferredLength(int length) {
        preferredLength = length;
    }

    // --- Optional format for Date
    public void setDateFormat(String format) { dateFormat = format; }
    public String getDateFormat() { return(dateFormat); }

    // --- Optional format for Time
    public void setTimeFormat(String format) { timeFormat = format; }
    public String getTimeFormat() { return(timeFormat); }

    /**
     * Returns the preferred display length, or length() if none is set.
     * @return
     */
    public int getPreferredLength() {
        // Zero means unset, so a field covering 5..9 with no preferred length reports 5.
        if(preferredLength != 0)
            return(preferredLength);
        return(length());
    }
    
    // ---------------------- Preferred column width
    public int preferredWidth() {
        return preferredWidth;
    }
    
    public void setPreferredWidth(int w) {
        preferredWidth = w;
    }

    /**
    * Returns a copy of this field, or null if cloning fails.
    */
    public ListField copyField() {
        // The class is Cloneable, so this is a field-by-field copy; as every field is a primitive
        // or an immutable String, changing the copy leaves this field untouched.
        ListField listField = null;
        try {
            listField = (ListField)clone();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return(listField);
    }

    public String toString() {
        return("[LF:" + fieldName + "," + startChar + "," + endChar + "]");
    }
}
