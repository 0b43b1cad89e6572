/*
 * Record for one row of the coupon list, built by the list parser from ten positional strings and
 * read back through getters.
 */
package it.nbf.evoapplibrary;

/**
 * One row of the coupon list. Row type "S" is a coupon; "N" is the trailing row that asks for the
 * next block. Prices are whole hundredths held as strings; the price type is "P" (prices), "S"
 * (percentage discount) or "A" (advertising text).
 */
public class CouponRow {
    /**
     * There are no setters, so a row keeps the values it was built with.
     */
    private String id, title, subtitle, validUntil, priceType, fullPrice, couponPrice, discountPercent, priceText, rowType;

    /**
     * The positional order differs from CouponInfo: the price type comes before the prices, and
     * the price text comes after the percentage. A load-more row passes "" for the first nine
     * values.
     */
    public CouponRow(String _id, String _title, String _subtitle, String _validUntil, String _priceType, String _fullPrice,
                     String _couponPrice, String _discountPercent, String _priceText, String _rowType) {
        id = _id;
        title = _title;
        subtitle = _subtitle;
        validUntil = _validUntil;
        priceType = _priceType;
        fullPrice = _fullPrice;
        couponPrice = _couponPrice;
        discountPercent = _discountPercent;
        priceText = _priceText;
        rowType = _rowType;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getSubtitle() { return subtitle; }

    public String getValidUntil() { return validUntil; }

    public String getPriceType() { return priceType; }

    public String getFullPrice() { return fullPrice; }

    public String getCouponPrice() { return couponPrice; }

    public String getDiscountPercent() { return discountPercent; }

    public String getPriceText() { return priceText; }

    public String getRowType() { return rowType; }
}
