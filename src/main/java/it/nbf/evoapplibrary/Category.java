/*
 * Holds one category as three final strings and turns it into a delimited record.
 */
package it.nbf.evoapplibrary;

/**
 * A product category of a movement: its code, description and product code. toRecord writes it
 * as CategoriaActivity reads it back.
 */
public class Category {
    private final String code;
    private final String description;
    private final String productCode;

    public Category(String code, String description, String productCode) {
        this.code = code;
        this.description = description;
        this.productCode = productCode;
    }

    /** Fields joined by ";-;", the record closed by ";_;". */
    public String toRecord() {
        // For example, ("A1", "Food", "P9") gives "A1;-;Food;-;P9;_;". A field that contains
        // either marker can't be told apart from the delimiters, and a null field prints as
        // "null".
        return code + ";-;" + description + ";-;" + productCode + ";_;";
    }

    public String getCode() { return code; }
    public String getDescription() { return description; }
    public String getProductCode() { return productCode; }
}
