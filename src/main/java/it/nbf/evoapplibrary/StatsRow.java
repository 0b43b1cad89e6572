/*
 * Holds one statistics row as immutable strings with no checks.
 */
package it.nbf.evoapplibrary;

/**
 * One row of the statistics list: a group header (rowType other than "N", showing the group
 * title) or a value row with two columns of title, value, format and description.
 */
public class StatsRow {
    /**
     * Fields ending in 01 belong to the first column and those ending in 02 to the second. Headers
     * built by ResponseParser leave all fields empty except groupTitle.
     */
    private final String groupTitle, title01, value01, format01, descr01, title02, value02, format02, descr02, rowType;

    public StatsRow(String groupTitle, String title01, String value01, String format01, String descr01,
                    String title02, String value02, String format02, String descr02, String rowType) {
        this.groupTitle = groupTitle;
        this.title01 = title01;
        this.value01 = value01;
        this.format01 = format01;
        this.descr01 = descr01;
        this.title02 = title02;
        this.value02 = value02;
        this.format02 = format02;
        this.descr02 = descr02;
        this.rowType = rowType;
    }

    public String getGroupTitle() { return groupTitle; }

    public String getTitle01() { return title01; }

    public String getValue01() { return value01; }

    public String getFormat01() { return format01; }

    public String getDescr01() { return descr01; }

    public String getTitle02() { return title02; }

    public String getValue02() { return value02; }

    public String getFormat02() { return format02; }

    public String getDescr02() { return descr02; }

    /**
     * ResponseParser sets "S" for headers and "N" for value rows; this class does not check the
     * value.
     */
    public String getRowType() { return rowType; }
}
