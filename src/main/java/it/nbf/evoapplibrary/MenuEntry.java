/*
 * Keeps the sixteen form values in one array, read by fixed indexes through the getters. It can
 * flatten that array to a single string and rebuild it from one. getCode and getName both read
 * index 2.
 */
package it.nbf.evoapplibrary;

/**
 * One row of the card registration form read from the CARDANAGLIST reply: a section header
 * (flag "S") or a field (flag "N"). The field's settings sit in the ten parameters: 01 element
 * type (INPUT/SELECT), 02 input type, 03 required ("S"), 04 min length, 05 max length, 06 hint,
 * 07 name shown in messages, 08 options ("|"-separated). toString() gives the text the String
 * constructor reads back, so the form can travel between screens.
 */
public class MenuEntry {
    // Separates the values in toString(); it holds neither "|" nor "#", so it cannot meet the
    // "|###|" that DataResponse puts between entries or the "|" of the option lists.
    private static final String SEPARATOR = "\u001F";

    /**
     * Index order matches the sixteen-argument constructor: 0 (section) to 4 (value), then 5 to 14
     * for param01 to param10, then 15 for the flag.
     */
    private String[] values = new String[16];

    // Costruttore a partire dal testo prodotto da toString()
    public MenuEntry(String serialized) {
        // Limit -1 keeps trailing empty values. Missing positions become "" and positions past
        // sixteen are dropped, so the array always has sixteen entries.
        String[] read = serialized.split(SEPARATOR, -1);
        for (int i = 0; i < values.length; i++) {
            values[i] = i < read.length ? read[i] : "";
        }
    }

    public MenuEntry(String section, String sectionTitle, String code, String title, String value,
                     String param01, String param02, String param03, String param04, String param05,
                     String param06, String param07, String param08, String param09, String param10,
                     String flag) {
        // Replaces the default array. A null argument stays null here, and toString writes it as
        // the text "null".
        values = new String[]{section, sectionTitle, code, title, value, param01, param02, param03,
                param04, param05, param06, param07, param08, param09, param10, flag};
    }

    public String getSection() {
        return values[0];
    }

    public String getSectionTitle() {
        return values[1];
    }

    public String getCode() {
        return values[2];
    }

    public String getName() {
        return values[2];
    }

    public String getLabel() {
        return values[3];
    }

    public String getValue() {
        return values[4];
    }

    public String getElementType() {
        return values[5];
    }

    public String getType() {
        return values[6];
    }

    public String getRequired() {
        return values[7];
    }

    public String getMinLength() {
        return values[8];
    }

    public String getMaxLength() {
        return values[9];
    }

    public String getHint() {
        return values[10];
    }

    public String getDisplayName() {
        return values[11];
    }

    public String getOptionsText() {
        return values[12];
    }

    public String[] getOptions() {
        // For example, "A|B|" gives ["A", "B", ""], and an empty option text gives one empty
        // option, not an empty array.
        return values[12].split("\\|", -1);
    }

    public String toString() {
        // The String constructor splits this back into the same sixteen values as long as none of
        // them contains SEPARATOR.
        return String.join(SEPARATOR, values);
    }
}
