/*
 * Holds one operation row as it was read. Every field is the reply's string, unchanged, and the
 * getters return it as is. Any parsing of the bitmask, the bounds or the PIN marker happens in the
 * code that reads the row.
 */
package it.nbf.evoapplibrary;

/**
 * One row of a card's operation list (OPELIST reply), as CardResponse builds it: a section
 * header (row type "S") or an operation (row type "N"). The operation's parameters are its code
 * (param01), its flags as a decimal bitmask (param02: 1 points, 2 amount, 4 prize, 8 category,
 * 16 card credit), its minimum and maximum (param03, param04) and whether it asks for the card's
 * PIN (param05, "S"); its message explains a disabled operation and details an active one.
 */
public class OperationRow {
    private final String sectionTitle;
    private final String type;
    private final String title;
    private final String description;
    private final String status;
    private final String code;
    /**
     * A decimal string of summed bits, for example "6" = 2 + 4, meaning amount and prize.
     */
    private final String flags;
    /**
     * Kept as text; converting it to a number is left to the reader of the row.
     */
    private final String minValue;
    private final String maxValue;
    /**
     * "S" marks an operation that asks for the PIN; any other value does not.
     */
    private final String pinRequired;
    private final String message;
    /**
     * "S" for a section header, "N" for an operation, as CardResponse sets it.
     */
    private final String rowType;

    public OperationRow(String sectionCode, String sectionTitle, String type, String title, String description, String status,
                        String code, String flags, String minValue, String maxValue, String pinRequired, String message, String rowType) {
        this.sectionTitle = sectionTitle;
        this.type = type;
        this.title = title;
        this.description = description;
        this.status = status;
        this.code = code;
        this.flags = flags;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.pinRequired = pinRequired;
        this.message = message;
        this.rowType = rowType;
    }

    public String getSectionTitle() { return sectionTitle; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getStatus() { return status; }
    public String getCode() { return code; }
    public String getFlags() { return flags; }
    public String getMinValue() { return minValue; }
    public String getMaxValue() { return maxValue; }
    public String getPinRequired() { return pinRequired; }
    /** Why a disabled operation cannot be used. */
    public String getStatusMessage() { return message; }
    /** What the message adds to an active operation's description. */
    public String getDetails() { return message; }
    public String getRowType() { return rowType; }
}
