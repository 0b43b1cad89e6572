/*
 * Code and description pair; both fields are final, set only in the constructor and returned
 * unchanged by the getters.
 */
package it.nbf.evoapplibrary;

/**
 * Voce di una lista di scelta (lingua, fotocamera...): codice e descrizione.
 */
public class ListItem {
    private final String code;
    private final String description;

    public ListItem(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
