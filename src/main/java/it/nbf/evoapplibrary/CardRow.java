/*
 * Holds one row of a card and turns its three raw flag strings into display settings for up to
 * three text columns, A, B and C. The constructor only stores the values it is given. The size,
 * bold, text and colour getters give null until parseFlags has run. Text sizes come from
 * resolveSize, which asks the host activity whether it runs on a tablet and doubles the phone size
 * there. All other getters return the constructor values unchanged.
 */
package it.nbf.evoapplibrary;

/**
 * Classe che definisce le caratteristiche di una riga della card
 */

public class CardRow {
    private String sectionCode;
    private String sectionTitle;
    private String code;
    private String title;
    private String value;
    private String param01;
    private String param02;
    private String param03;
    private String param04;
    private String param05;
    private String param06;
    private String param07;
    private String param08;
    private String param09;
    private String param10;
    /**
     * Unparsed flag strings for columns A, B and C, read only by parseFlags; a null string leaves
     * its column at the defaults.
     */
    private String rawFlagsA;
    private String rawFlagsB;
    private String rawFlagsC;
    private Integer sizeA;
    private Boolean boldA;
    private String textA;
    private Integer sizeB;
    private Boolean boldB;
    private String textB;
    private Integer sizeC;
    private Boolean boldC;
    private String textC;
    private String colorA;
    private String colorB;
    private String colorC;
    private String rowType;
    private String unit;
    private String hint;
    private String label;
    /**
     * Host activity, whose isTablet is called by resolveSize and by parseFlags, so it must be
     * non-null before either runs.
     */
    private BaseActivity host;

    // Costruttore
    public CardRow(String sectionCode, String sectionTitle, String code, String title, String value,
                   String param01, String param02, String param03, String param04, String param05,
                   String param06, String unit, String param07, String param08, String param09,
                   String param10, String rawFlagsA, String label, String rawFlagsB, String hint,
                   String rawFlagsC, String rowType, BaseActivity context) {
        // Parameters arrive in a different order from the fields: unit follows param06, label
        // follows rawFlagsA and hint follows rawFlagsB, so callers must pass them in that order.
        this.sectionCode    = sectionCode;
        this.sectionTitle   = sectionTitle;
        this.code  = code;
        this.title = title;
        this.value = value;
        this.param01 = param01;
        this.param02 = param02;
        this.param03 = param03;
        this.param04 = param04;
        this.param05 = param05;
        this.param06 = param06;
        this.unit  = unit;
        this.param07 = param07;
        this.param08 = param08;
        this.param09 = param09;
        this.param10 = param10;
        this.rawFlagsA = rawFlagsA;
        this.label = label;
        this.rawFlagsB = rawFlagsB;
        this.hint = hint;
        this.rawFlagsC = rawFlagsC;
        this.rowType = rowType;
        this.host = context;
    }

    // Converte dalla dimensione di testo in una grandezza "interpretabile"
    public Integer resolveSize(String sizeChar) {
        // Codes other than exactly S, M or L keep this S size, including lowercase codes and the
        // empty string; for example "L" gives 17 on a phone and 34 on a tablet, while "l" gives 13
        // or 26. A null code throws from equals.
        Integer textSize =  host.isTablet() ? 26 : 13;
        if (sizeChar.equals("S")) textSize =  host.isTablet() ? 26 : 13;
        if (sizeChar.equals("M")) textSize =  host.isTablet() ? 30 : 15;
        if (sizeChar.equals("L")) textSize =  host.isTablet() ? 34 : 17;
        return textSize;
    }

    public String getParam07() {
        return param07;
    }

    public String getParam10() {
        return param10;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    // Definiscde le caratteristiche dei colonne presenti all'interno della riga
    public void parseFlags() {
        // Each raw flag string has the form size|bold|text|colour; for example, "M|N|Total" gives
        // size 15 (30 on tablets), not bold, text "Total" and the default colour. The colour is hex
        // without "#". Fields beyond the fourth are ignored, and missing ones keep the defaults
        // below. The getters return null until this has run.
        String[] flags;

        // Defaults: column A is bold, B and C are regular, and all three use the S size with no
        // text and the default colour ("").
        sizeA =  host.isTablet()? 26 : 13;
        boldA = true;
        textA = "";
        sizeB =  host.isTablet() ? 26 : 13;
        boldB = false;
        textB = "";
        sizeC =  host.isTablet() ? 26 : 13;
        boldC = false;
        textC = "";
        colorA = "";
        colorB = "";
        colorC = "";

        try {
            // The -1 limit keeps trailing empty fields, and that matters for bold: in "M||" the
            // second field is empty, and since only an exact "N" means not bold, column B becomes
            // bold; without the limit that field would be dropped and B would stay regular.
            flags = rawFlagsA.split("\\|", -1);
            for (int i = 0; i < flags.length; i++) {
                if (i==0) {
                    try {
                        sizeA = resolveSize(flags[i]);
                    } catch (Exception ex) {
                        sizeA =  host.isTablet() ? 26 : 13;
                    }
                } else if (i==1) {
                    // Any second field other than exactly "N", such as "Y", "n" or "", makes the
                    // column bold.
                    boldA = !flags[i].equals("N");
                } else if (i==2) {
                    textA = flags[i];
                } else if (i==3) {
                    colorA = flags[i];
                }
            }
        } catch (Exception ex) {
            // Reached mainly when rawFlagsA is null, because split then throws; column A goes back
            // to its defaults, and B and C are still parsed below.
            sizeA =  host.isTablet() ? 26 : 13;
            boldA = true;
            textA = "";
            colorA = "";
        }
        // Column B follows the same steps as A, but its default and its fallback are not bold.
        try {
            flags = rawFlagsB.split("\\|", -1);
            for (int i = 0; i < flags.length; i++) {
                if (i==0) {
                    try {
                        sizeB = resolveSize(flags[i]);
                    } catch (Exception ex) {
                        sizeB =  host.isTablet() ? 26 : 13;
                    }
                } else if (i==1) {
                    boldB = !flags[i].equals("N");
                } else if (i==2) {
                    textB = flags[i];
                } else if (i==3) {
                    colorB = flags[i];
                }
            }
        } catch (Exception ex) {
            sizeB =  host.isTablet() ? 26 : 13;
            boldB = false;
            textB = "";
            colorB = "";
        }
        // Column C is handled like B, and a failure here does not undo the settings already made
        // for A and B.
        try {
            flags = rawFlagsC.split("\\|", -1);
            for (int i = 0; i < flags.length; i++) {
                if (i==0) {
                    try {
                        sizeC = resolveSize(flags[i]);
                    } catch (Exception ex) {
                        sizeC =  host.isTablet() ? 26 : 13;
                    }
                } else if (i==1) {
                    boldC = !flags[i].equals("N");
                } else if (i==2) {
                    textC = flags[i];
                } else if (i==3) {
                    colorC = flags[i];
                }
            }
        } catch (Exception ex) {
            sizeC =  host.isTablet() ? 26 : 13;
            boldC = false;
            textC = "";
            colorC = "";
        }
    }

    public Integer getSizeA() {
        return sizeA;
    }

    public Boolean getBoldA() {
        return boldA;
    }

    public String getTextA() {
        return textA;
    }

    public Integer getSizeB() {
        return sizeB;
    }

    public Boolean getBoldB() {
        return boldB;
    }

    public String getTextB() {
        return textB;
    }

    public Integer getSizeC() {
        return sizeC;
    }

    public Boolean getBoldC() {
        return boldC;
    }

    public String getTextC() {
        return textC;
    }

    public String getRowType() {
        return rowType;
    }

    /**
     * The Text01, Text02 and Text03 colours map to columns A, B and C; an empty string means no
     * colour was given in the flags.
     */
    public String getText01Color() {
        return colorA;
    }

    public String getText02Color() {
        return colorB;
    }

    public String getText03Color() {
        return colorC;
    }
}
