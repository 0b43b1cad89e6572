/*
 * Holds one coupon's eleven text fields, filled by the parser in constructor order and read back
 * through plain getters.
 */
package it.nbf.evoapplibrary;

/**
 * The data of one coupon as the COUPONGET reply gives it. Every field is a string, "" when the
 * reply lacks it; prices are in hundredths and the type is "P" (price), "" (discount) or "A" (advertising).
 */
public class CouponInfo {
    /**
     * These are set only by the constructor and there are no setters, so a CouponInfo does not
     * change after it is built.
     */
    private String title, subtitle, validUntil, fullPrice, discountedPrice, discountPercent, advertising, type,
            description, usageMode, conditions;

    /**
     * Arguments are positional, so callers must keep this exact order. The two prices come before
     * the percentage, and the type comes after the advertising text; CouponRow is different, with
     * the type before the prices.
     */
    public CouponInfo(String _title, String _subtitle, String _validUntil, String _fullPrice, String _discountedPrice,
                      String _discountPercent, String _advertising, String _type, String _description, String _usageMode,
                      String _conditions) {
        title = _title;
        subtitle = _subtitle;
        validUntil = _validUntil;
        fullPrice = _fullPrice;
        discountedPrice = _discountedPrice;
        discountPercent = _discountPercent;
        advertising = _advertising;
        type = _type;
        description = _description;
        usageMode = _usageMode;
        conditions = _conditions;
    }

    public String getTitle() { return title; }

    public String getSubtitle() { return subtitle; }

    public String getValidUntil() { return validUntil; }

    public String getFullPrice() { return fullPrice; }

    public String getDiscountedPrice() { return discountedPrice; }

    public String getDiscountPercent() { return discountPercent; }

    public String getAdvertising() { return advertising; }

    public String getType() { return type; }

    public String getDescription() { return description; }

    public String getUsageMode() { return usageMode; }

    public String getConditions() { return conditions; }
}
