package it.nbf.myretail;

/**
 * Supported languages: display names and matching language codes.
 */
public final class LanguageData {

    /**
     * Entries at the same index belong together. Both arrays must keep the same length.
     */
    public static final class Languages {
        public static final String[] languageNames = new String[] { "Italiano" };
        public static final String[] languageCodes = new String[] { "IT" };
    }

}
