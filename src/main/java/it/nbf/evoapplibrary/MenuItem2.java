/*
 * Stores fifteen menu values in one final array in constructor order. The getters read them back
 * by index, and toLine flattens them into one line.
 */
package it.nbf.evoapplibrary;

/**
 * One entry of the menu that the configuration sends: section code and title, entry code, label,
 * screen title (the address for URL entries), icon address and file, offline flag, parameters 01
 * to 06, and the flag "S" for a section heading. toLine writes it as MenuActivity reads it back.
 */
public class MenuItem2 {
    /**
     * The order is fixed by the constructor: 0 (section code) to 7 (offline flag), then 8 to 13
     * for param01 to param06, then 14 for the flag.
     */
    private final String[] fields;

    public MenuItem2(String sectionCode, String sectionTitle, String code, String description, String title, String iconUrl,
                     String iconPath, String offlineFlag, String param01, String param02, String param03, String param04,
                     String param05, String param06, String flag) {
        fields = new String[] { sectionCode, sectionTitle, code, description, title, iconUrl, iconPath, offlineFlag,
                param01, param02, param03, param04, param05, param06, flag };
    }

    /** Fields joined by ";-;", the entry closed by ";_;". */
    public String toLine() {
        // For example, fifteen fields "a" to "o" give "a;-;b;-; … ;-;o;_;". A field containing
        // ";-;" or ";_;" can't be told apart from the delimiters, and String.join writes a null
        // field as "null".
        return String.join(";-;", fields) + ";_;";
    }

    public String getSectionCode() { return fields[0]; }
    public String getSectionTitle() { return fields[1]; }
    public String getCode() { return fields[2]; }
    public String getDescription() { return fields[3]; }
    public String getTitle() { return fields[4]; }
    public String getIconUrl() { return fields[5]; }
    public String getIconPath() { return fields[6]; }
    public String getOfflineFlag() { return fields[7]; }
    public String getParam01() { return fields[8]; }
    public String getParam02() { return fields[9]; }
    public String getParam03() { return fields[10]; }
    public String getParam04() { return fields[11]; }
    public String getParam05() { return fields[12]; }
    public String getParam06() { return fields[13]; }
    public String getFlag() { return fields[14]; }
}
