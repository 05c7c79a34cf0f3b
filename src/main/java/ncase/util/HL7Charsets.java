/*
 * Translates between HL7 character-set names and Java charset names using one static table whose
 * rows each hold an HL7 name, a description, a Java charset name and aliases. Every lookup scans
 * rows in order and returns on the first match, so a name found in several rows resolves to the
 * earliest row. getCanonicalName and describeCanonicalName match any column case-insensitively,
 * while getHL7Name matches only the Java name column. listUniqueCanonicalNames builds display
 * strings from the same two columns.
 */
package ncase.util;

import java.util.Vector;

/**
 *
 * <p>
 * Maps HL7 character set names to Java charset names.
 * <br>
 * <br>
 *
 */
public class HL7Charsets {

    /**
     * Each row: HL7 name, description, Java charset name, then aliases.
     */
    public static final String[][] All = new String[][]{
        {"ASCII", "ASCII", "US-ASCII", "ANSI_X3.4-1968", "ISO-IR-6", "US-ASCII"},
        {"8859/1", "Latin 1", "ISO-8859-1", "ISO-IR 100", "LATIN_1"},
        {"8859/2", "Latin 2", "ISO-8859-2", "ISO-IR 101", "LATIN_2", "8859/"},
        {"8859/3", "Latin 3", "ISO-8859-3", "ISO-IR 109", "LATIN_3"},
        {"8859/4", "Latin 4", "ISO-8859-4", "ISO-IR 110", "LATIN_4"},
        {"8859/5", "Cyrillic", "ISO-8859-5", "ISO-IR 144", "CYRILLIC"},
        {"8859/6", "Arabic", "ISO-8859-6", "ISO-IR 127", "ARABIC"},
        {"8859/7", "Greek", "ISO-8859-7", "ISO-IR 126", "GREEK"},
        {"8859/8", "Hebrew", "ISO-8859-8", "ISO-IR 138", "HEBREW"},
        {"8859/9", "Latin 5", "ISO-8859-9", "ISO-IR 148", "LATIN_5"},
        {"ISO-IR 166", "Thai", "TIS620", "THAI"},
        {"ISO-IR 2022KR", "Korean", "ISO2022KR", "ISO 2022 IR 149", "KOREAN", "ISO_IR 149"},
        {"ISO-IR 2022JP", "Japanese", "ISO2022JP", "ISO 2022 IR 47", "JAPANESE", "ISO_IR 47"},
        {"ISO-IR 14", "Japanese(Katakana)", "JisAutoDetect", "JIS0201", "ISO IR14"},
        {"ISO-IR 87", "Japanese(Katakana)", "JisAutoDetect", "JIS0208", "ISO IR87"},
        {"ISO-IR 159", "Japanese(Katakana)", "JisAutoDetect", "JIS0212", "ISO IR159"},
        {"UNICODE", "Unicode", "UTF-8", "ISO-IR 192", "IDO1010646", "ISO IR192"}
    };

    /**
     * E.g. converts "Latin 1", "8859/1" or "ISO-IR 100" to "ISO-8859-1".
     * Returns the default charset if not found.
     */
    public static String getCanonicalName(String name) {
        // A null or blank name is handed back unchanged rather than being mapped to the default
        // charset.
        if (name == null || name.trim().length() < 1) {
            return name;
        }
        // Every column is compared, descriptions included, so "latin 1" yields "ISO-8859-1" just
        // as "8859/1" or "ISO-IR 100" does.
        for (int i = 0; i < All.length; i++) {
            for (int j = 0; j < All[i].length; j++) {
                if (All[i][j].equalsIgnoreCase(name)) {
                    return All[i][2];
                }
            }
        }
        // Unmatched names are traced at level 3 and then fall back to the default charset supplied
        // by NCaseUI.
        NCaseUI.trace("HL7Charsets", "getCanonicalName: Not found: " + name, 3);
        return NCaseUI.getDefaultCharset();
    }

    /**
     * E.g. converts "ISO-8859-1" to "8859/1".
     */
    public static String getHL7Name(String name) {
        if (name == null || name.trim().length() < 1) {
            return "";
        }
        // Only the Java name column is checked; "JisAutoDetect" sits in three rows, so it always
        // maps back to the first of them, "ISO-IR 14".
        for (int i = 0; i < All.length; i++) {
            if (All[i][2].equalsIgnoreCase(name)) {
                return All[i][0];
            }
        }
        NCaseUI.trace("HL7Charsets", "getHL7Name: Not found: " + name, 3);
        return "";
    }

    /**
     * Lists each distinct canonical name with its description, skipping ASCII.
     */
    public static String[] listUniqueCanonicalNames() {
        Vector v = new Vector();
        Vector seen = new Vector();
        // Starting at index 1 skips the ASCII row; the seen list keeps one entry per Java name, so
        // the three JisAutoDetect rows give a single "JisAutoDetect (Japanese(Katakana))".
        for (int i = 1; i < All.length; i++) {
            if (!seen.contains(All[i][2])) {
                seen.addElement(All[i][2]);
                v.addElement(All[i][2] + " (" + All[i][1] + ")");
            }
        }
        String[] rv = new String[v.size()];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = (String) v.elementAt(i);
        }
        return rv;
    }

    /**
     * Converts canonical name into a user friendly description.
     *  Returns NULL if not found.
     */
    public static String describeCanonicalName(String canName) {
        if (canName == null || canName.trim().length() < 1) {
            return null;
        }
        // As in getCanonicalName, any column may match, so an alias or HL7 name also comes back in
        // the "Java name (description)" form; null signals no match.
        for (int i = 0; i < All.length; i++) {
            for (int j = 0; j < All[i].length; j++) {
                if (All[i][j].equalsIgnoreCase(canName)) {
                    return (All[i][2] + " (" + All[i][1] + ")");
                }
            }
        }
        return null;
    }
}
