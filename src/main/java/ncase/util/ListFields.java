/*
 * Holds an ordered list of ListField column definitions and applies them to fixed-width text
 * lines: reading a field's value by index or name, rewriting a field inside a line, joining
 * visible or identifier fields into a padded string, and summing widths for display. Index lookups
 * go through getField, which returns a fresh unnamed field for an index out of range instead of
 * throwing, and the name searches rely on that empty name to end their scans. Visible positions
 * map to list positions by skipping hidden fields, while getFieldAt orders fields by start offset.
 */
package ncase.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

//==========================================================================
/**
 * Utilities for fixed-width fields.
 *
 */
public class ListFields implements Serializable {
    /**
     * List order is the column order used by index-based methods; it need not follow the start
     * offsets in the line.
     */
    private Vector fields;

    /**
     * Read once when the class loads, so later changes to the DateFormat or TimeFormat settings do
     * not reach these formatters.
     */
    static String dFormat = NCaseUI.getString("DateFormat", "MMMM d, yyyy");
    static String tFormat = NCaseUI.getString("TimeFormat", "HH:mm:ss");
    static SimpleDateFormat  dateFormat = new SimpleDateFormat(dFormat);
    static SimpleDateFormat  timeFormat = new SimpleDateFormat(tFormat);

    static {
        // Lenient parsing lets out-of-range parts such as month 13 roll over instead of failing.
        dateFormat.setLenient(true);
        timeFormat.setLenient(true);
    }

    /**
     * Creates an empty field list.
     */
    public ListFields() {
        fields = new Vector();
    }

    /**
     * Keeps the given vector itself, so changes made through the caller's reference show up here.
     */
    public ListFields (Vector f) {
        fields = f;
    }

    /**
     * Any failure, such as an index out of range, yields a new field with range 0..0 and an empty
     * name; changes made to it are not kept in the list.
     */
    public ListField getField(int number) {
        try {
            return((ListField) fields.elementAt(number));
        } catch(Exception e) {}

        return new ListField(0, 0, number);
    }

    public ListField getFieldAt(int number) {
        int[] indices;

        /**
         * Get the field at the given position when ordered left to right by start offset.
         */
        int fieldCount = getNumberOfFields();
        indices = new int[fieldCount];

        // --- start with each field at its own index
        for (int i = 0; i < fieldCount; i++)
            indices[i] = i;

        // --- sort the indices by start offset, moving each field left past later-starting ones
        for(int t=1; t < fieldCount; t++) {
            // Insertion sort over indices: field t moves left one slot past each earlier field
            // whose start is greater, and equal starts keep list order. For starts 10, 0, 5 the
            // indices become [1, 2, 0], so getFieldAt(0) returns field 1.
            ListField f1 = getField(t);
            // iterate backwards from current index
            for(int j=t-1; j >= 0; j--) {
                ListField f0 = getField(indices[j]);
                if(f1.start() < f0.start()) {
                    int swap = indices[j];
                    indices[j] = t;
                    indices[j+1] = swap;
                }
            }
        }
        // A position outside 0..count-1 throws ArrayIndexOutOfBoundsException here, unlike
        // getField.
        return(getField(indices[number]));
    }

    public ListField getVisibleField(int number) {
        int j=0, k=0;
        try {
            while(true) {
                // Only visible fields are counted; the loop ends when elementAt runs past the end
                // and throws, which is caught so a missing visible position returns a new empty
                // field.
                ListField field = (ListField) fields.elementAt(j++);
                if(!field.getVisible())
                    continue;
                if( number == k)
                    return(field);
                k++;
            }
        } catch(Exception e) {}

        return(new ListField(0, 0, j));
    }

    public void setField(int number, ListField f) {
        try {
            // An index out of range is ignored without notice; this never appends.
            fields.setElementAt(f, number);
        } catch(Exception e) {
        }
    }

    public void addField(ListField f) {
        fields.addElement(f);
    }

    public void insertField(ListField f, int index) {
        fields.insertElementAt(f, index);
    }

    public int getPreferredFieldLength(int number) {
        if(number >= fields.size())
            return(0);

        return(getField(number).getPreferredLength());
    }

    // ---------------------- Column widths

    public int getFieldWidth(int number) {
        if(number >= fields.size())
            return(0);

        return(getField(number).length());
    }

    /**
     * Uses start-offset order, so number counts fields from the left of the line.
     */
    public int getFieldWidthAt(int number) {
        if(number >= fields.size())
            return(0);

        return(getFieldAt(number).length());
    }

    // -------------------------

    public int getNextFieldOffset() {
        // One past the largest end offset, where a new field could begin; 0 for an empty list.
        // Fields 0..4 and 10..14 give 15.
        int nextOffset = 0;
        for(int i=0; i<fields.size(); i++) {
            ListField f = getField(i);
            if(f.end()+1 > nextOffset)
                nextOffset = f.end() + 1;
        }
        return(nextOffset);
    }

    public void setFieldVisible(int field, boolean visible) {
        if(field >= 0 && field < fields.size())
            getField(field).setVisible(visible);
    }

    public boolean getFieldVisible(int field) {
        if(field >= 0 && field < fields.size())
            return(getField(field).getVisible());
        return(false);
    }

    public void setIdentifier(int field, boolean visible) {
        if(field < fields.size())
            getField(field).setIdentifier(visible);
    }

    public boolean getIdentifier(int field) {
        if(field < fields.size())
            return(getField(field).getIdentifier());
        return(false);
    }

    public String getVisibleFields(String line) {
        String visibleLine = "";
        for(int j=0; j < fields.size(); j++) {
            ListField field = getField(j);
            if(!field.getVisible())
                continue;
            String s = getFieldValue(line, j);
            // Each trimmed value is padded or cut back to its field length, so the result keeps
            // fixed widths but drops hidden columns.
            visibleLine += padField(s, field.length());
        }
        return(visibleLine);
    }

    public boolean changeFieldName(String oldName, String name) {
        int fieldIndex = getFieldIndex(oldName);
        if(fieldIndex < 0)
            return(false);

        getField(fieldIndex).setName(name);

        return(true);
    }

    /**
     * Builds a key from the identifier fields in list order, each padded to its own length, so two
     * lines give equal keys when those fields match after trimming.
     */
    public String getIdentifier(String line) {
        String visibleLine = "";
        for(int j=0; j < fields.size(); j++) {
            ListField field = getField(j);
            if(!field.getIdentifier())
                continue;
            String s = getFieldValue(line, j);
            visibleLine += padField(s, field.length());
        }
        return(visibleLine);
    }

    public int getFieldOffset(int number) {
        return(getField(number).start());
    }

    public int getFieldEndOffset(int number) {
        return(getField(number).end());
    }

    // ---------------------- Preferred column widths
    public int getPreferredFieldWidth(int number) {
        return(getField(number).preferredWidth());
    }

    public int getPreferredVisibleFieldWidth(int number) {
        return(getVisibleField(number).preferredWidth());
    }

    public void setPreferredFieldWidth(int number, int w) {
        getField(number).setPreferredWidth(w);
    }

    public void setPreferredVisibleFieldWidth(int number, int w) {
        getVisibleField(number).setPreferredWidth(w);
    }

    public int getTotalWidth() {
        int w = 0;
        for(int i=0; i<fields.size(); i++)
            w += getFieldWidth(i);

        return w;
    }

    /**
     * Sums visible fields only, using the preferred width when positive, else preferred length
     * times charWidth, plus spacer for each. Two visible fields, one of width 80 and one of length
     * 10, with charWidth 7 and spacer 4 give 84 + 74 = 158.
     */
    public int getPreferredTotalWidth(int charWidth, int spacer) {
        int w = 0;
        for(int i=0; i<fields.size(); i++) {
            ListField f = (ListField) fields.elementAt(i);
            if(!f.getVisible())
                continue;
            int pw = f.preferredWidth();
            if( pw <= 0)
                pw = f.getPreferredLength()*charWidth;
            w += spacer + pw;
        }
        return w;
    }

    // -------------------------

    public int getNumberOfFields() {
        return(fields.size());
    }

    public String getFieldName(int number) {
        return(getField(number).getName());
    }

    public String getFieldNameAt(int number) {
        return(getFieldAt(number).getName());
    }

    public String getVisibleFieldName(int number) {
        return(getVisibleField(number).getName());
    }

    public Hashtable getAllFieldValues(String line) {
        return(getAllFieldValues(line, false));
    }

    public Hashtable getAllFieldValues(String line, boolean nicename) {
        Hashtable table = new Hashtable();

        for(int j=0; j < getNumberOfFields(); j++) {
            // A field starting past the end of the line gives null and is left out; when names
            // repeat, the later field's value replaces the earlier one.
            String value = getFieldValue(line, j);
            if(value == null)
                continue;
            if(nicename) {
                table.put(DicomDict.getDicomName(getFieldName(j)), value);
            } else {
                table.put(getFieldName(j), value);
            }
        }
        return table;
    }

    public String[] getAllFieldNames() {
        String[] names = new String[getNumberOfFields()];
        for(int i=0; i<names.length; i++) {
            names[i] = getFieldName(i);
        }

        return names;
    }

    public String getFieldValue( String line, int number) {
        return(getFieldValue(line, number, false));
    }

    public String getFieldDisplayVal( String line, int number) {
        return(getFieldValue(line, number, true));
    }

    // --- For dates and times, these are stored without separators,
    // --- this method provides more readable format.
    public String getFieldValue(String line, int number, boolean nicename) {
        ListField field = getField(number);

        String value = null;
        // The end is clipped to the line length, so a short last field yields what is there; a
        // start past the end makes substring throw and returns null. line must not be null, as
        // length() is called outside the try.
        int end = field.end() + 1;
        if(end > line.length())
            end = line.length();

        try {
            value = line.substring(field.start(), end).trim();
        } catch(Exception e) {
            return(null);
        }

        if( !nicename)
            return(value);

        String dicomName = field.getName();

        // The field name picks the display form: dates and times are reformatted, names turn '^'
        // into a space and '=' into a comma so "DOE^JOHN" becomes "DOE JOHN", and addresses turn
        // '^' into a space.
        if(DicomDict.isDate(dicomName)) {
            return(NCaseUI.getFormattedDate(value, field.getDateFormat()));
        }
        if(DicomDict.isTime(dicomName)) {
            return(NCaseUI.getFormattedTime(value));
        }
        if(DicomDict.isName(dicomName)) {
            return(value.replace('^', ' ').replace('=', ','));
        }
        if(DicomDict.isAddress(dicomName)) {
            return(value.replace('^', ' '));
        }
        return(value);
    }

    // ---------------------

    public String getFieldValue( String line, String fieldName) {
        return(getFieldValue(line, fieldName, false));
    }

    public String getFieldDisplayVal( String line, String fieldName) {
        return(getFieldValue(line, fieldName, true));
    }

    /**
     * Get field index using getFieldName().
     * @return index or -1 if not present.
     *
     */
    public int getFieldIndex(String fieldName) {
        String name;
        int i=0;

        try {
            while(true) {
                // Empty names are skipped, but the scan ends at the first empty name at index 12
                // or later. As getField returns an unnamed field past the end, that is how the
                // scan stops after the last field; with 20 named fields and no match, index 20
                // ends it.
                if( "".equals(name = getFieldName(i))) {
                    if(++i > 12)
                        break;
                } else if( name.equalsIgnoreCase(fieldName) ) {
                    return(i);
                } else {
                    i++;
                }
            }
        } catch(Exception e) {}
        return(-1);
    }

    /**
     * Get field index ending matching string.
     * @return index or -1 if not present.
     * Note: case insensitive
     */
    public int getFieldIndexEndingWith(String test) {
        String name;
        int i=0;

        // Both sides are upper-cased with the system locale, so the suffix test ignores case.
        String s = test.toUpperCase(NCaseUI.getSystemLocale());
        try {
            while(true) {
                if( "".equals(name = getFieldName(i))) {
                    if(++i > 12)
                        break;
                } else {
                    if( name.toUpperCase(NCaseUI.getSystemLocale()).endsWith(s) ) {
                        return(i);
                    } else {
                        i++;
                    }
                }
            }
        } catch(Exception e) {}
        return(-1);
    }

    public int getVisibleFieldIndex(String fieldName) {
        String name;
        int i=0;

        try {
            while(true) {
                // Same stopping rule as getFieldIndex, but positions count visible fields only.
                if( "".equals(name = getVisibleFieldName(i))) {
                    if(++i > 12)
                        break;
                } else if( name.equalsIgnoreCase(fieldName) ) {
                    return(i);
                } else {
                    i++;
                }
            }
        } catch(Exception e) {}
        return(-1);
    }

    public String getFieldValue( String line, String fieldName, boolean nicename) {
        int number = getFieldIndex(fieldName);
        if( number >= 0)
            return(getFieldValue(line, number, nicename));

        return(null);
    }


    /*  Returns the line with the named field replaced by newVal, padded or cut
    ** to the field's length. The line is extended with spaces if too short.
    */
    public String setFieldValue( String line, String fieldName, String newVal) {
        String outLine = "";

        if(line == null)
            line = "";

        int number = getFieldIndex(fieldName);
        // An unknown name returns the line unchanged, or "" when line was null.
        if( number < 0)
            return(line);

        ListField field = getField(number);
        int len = field.end() - field.start() + 1; // no of chars for fieldName
        int end = field.end() + 1;
        // A line shorter than the field's end is padded with spaces first. For a field 2..4, line
        // "ab" and value "XYZW", the line becomes "ab   " and the result "abXYZ".
        if(end > line.length())
            line += makeEmptyField(end - line.length());
        String prefix = "";
        if(field.start() > 0) {
            prefix = line.substring(0, field.start());
        }
        outLine = prefix + padField(newVal, len);
        // Text after the field is kept, so the result is never shorter than the input line.
        if(end < line.length())
            outLine += line.substring(end);

        return(outLine);
    }

    public void swapColumns( int f1, int f2) {
        swapColumns(f1, f2, true);
    }

    public void swapColumns( int f1, int f2, boolean visibleColumn) {
        if( f1 == f2)
            return;

        if(visibleColumn) {
            // Maps visible positions to list positions by adding one for each hidden field up to
            // the position; the bound grows with f1, so hidden fields just after it are skipped
            // too. With shown, hidden, shown, visible position 1 maps to list position 2.
            for(int i=0; i<=f1; i++) {
                if(!getFieldVisible(i))
                    f1++;
            }
            for(int i=0; i<=f2; i++) {
                if(!getFieldVisible(i))
                    f2++;
            }
        }

        try {
            // Both elements are read before either is written, so an index out of range leaves the
            // list unchanged.
            ListField fe1 = (ListField) fields.elementAt(f1);
            ListField fe2 = (ListField) fields.elementAt(f2);

            fields.setElementAt(fe1, f2);
            fields.setElementAt(fe2, f1);
        } catch(Exception e) {
        }
    }

    public String toString() {
        String ret = "ListFields[" + fields.size() + "<";
        for (int i = 0; i < fields.size(); i++)
            ret += getField(i);
        ret += ">]";
        return(ret);
    }

    public Object clone() {
        if(fields == null)
            return new ListFields();

        ListFields f = new ListFields();
        for (int i = 0; i < getNumberOfFields(); i++) {
            // Each field is copied with copyField, so the clone's fields can change without
            // touching these.
            f.addField(getField(i).copyField());
        }

        return (Object) f;
    }

    public static String makeEmptyField(int spaceCount) {
        String s = "";
        while(s.length() < spaceCount)
            s += " ";

        return(s);
    }

    /**
     * Cuts a longer value to minWidth or pads a shorter one with spaces, so padField("ab", 4)
     * gives "ab  "; null gives minWidth spaces.
     */
    public static String padField(String val , int minWidth) {
        if (val == null)
            return makeEmptyField(minWidth);

        if ( val.length() > minWidth)
            return val.substring(0, minWidth );
        else if (val.length() < minWidth)
            return val + makeEmptyField(minWidth - val.length());

        return val;
    }
}
