package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The coupon operations of the backend stand-in, on the data's {@code <coupons>}: COUPONLIST (the
 * coupons of a card, or the one coupon whose code is given, in blocks), COUPONGET (one coupon) and
 * COUPONTAG (marks a coupon used; a used or expired one is refused with the reason).
 */
class CouponOps {
    /** Coupons per COUPONLIST block. */
    static final int BLOCK = 3;

    void register(Backend b) {
        b.register("COUPONLIST", r -> {
            String code = r.get("v01");
            List<Element> list = new ArrayList<>();
            Element single = Backend.find(b.first("coupons"), "coupon", "id", code);
            if (single != null) {
                list.add(single);
            } else {
                for (Element c : Backend.children(b.first("coupons"), "coupon")) {
                    if (c.getAttribute("card").equals(code)) list.add(c);
                }
                if (list.isEmpty() && !knownCard(b, code)) return Backend.refused("Card o coupon non trovato");
            }
            int blocks = Math.max(1, (list.size() + BLOCK - 1) / BLOCK);
            int block = r.get("nbloc").equals("") ? 1 : Integer.parseInt(r.get("nbloc"));
            List<Element> rows = list.subList(Math.min(list.size(), (block - 1) * BLOCK), Math.min(list.size(), block * BLOCK));
            StringBuilder sb = new StringBuilder();
            for (Element c : rows) sb.append("<AD_coupon>").append(Backend.attributes(c, "AD_CPN_")).append("</AD_coupon>");
            return Backend.ok(Backend.el("AD_numrecordtot", list.size()) + Backend.el("AD_numblocchitot", blocks)
                    + Backend.el("AD_numblocco", block) + Backend.el("AD_numrecordblocco", rows.size())
                    + "<AD_ArrayOf_couponlist>" + sb + "</AD_ArrayOf_couponlist>");
        });
        b.register("COUPONGET", r -> {
            Element c = Backend.find(b.first("coupons"), "coupon", "id", r.get("v01"));
            if (c == null) return Backend.refused("Coupon non trovato");
            // The detail reply marks a discount with an empty type, as CouponGetActivity reads it;
            // the list marks it "S", as CouponAdapter reads it.
            String type = c.getAttribute("tipo");
            return Backend.ok(Backend.attributes(c, "AD_CPN_").replace(Backend.el("AD_CPN_tipo", type), Backend.el("AD_CPN_tipo", type.equals("S") ? "" : type)));
        });
        b.register("COUPONTAG", r -> {
            Element c = Backend.find(b.first("coupons"), "coupon", "id", r.get("v01"));
            if (c == null) return Backend.refused("Coupon non trovato");
            if (c.getAttribute("usato").equals("S")) return Backend.refused("Coupon già utilizzato");
            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
            if (!c.getAttribute("validoal").equals("") && day.parse(c.getAttribute("validoal")).before(day.parse(day.format(new Date())))) return Backend.refused("Coupon scaduto");
            c.setAttribute("usato", "S");
            return Backend.ok("");
        });
    }

    /** Whether the data's cards hold this id. */
    private static boolean knownCard(Backend b, String id) {
        Element cards = b.first("cards");
        return cards != null && Backend.find(cards, "card", "id", id) != null;
    }
}
