package backend;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The movement operations of the backend stand-in, on the data's {@code <cards>},
 * {@code <operations>} (the catalogue of the operator's terminal), {@code <categories>} and
 * {@code <movements>}. OPELIST (v01 card, v02 "4" for the prizes): the card's balances, status,
 * client and text lines, and its operations (or the prizes, enabled by the card's points).
 * OPEREG (v01 card, v02 type, v03 operation or prize, then by type the phone or the value, the
 * card credit flag and hundredths, the category, the PIN, with empty fields left out): checks the
 * card, the operation, the PIN, the limits and the balances, books the movement, updates the
 * card's balances and answers the new and the previous ones.
 */
class MovementOps {

    void register(Backend b) {
        b.register("OPELIST", r -> {
            Element card = Backend.find(b.first("cards"), "card", "id", r.get("v01").trim());
            if (card == null) return Backend.refused("Card non trovata");
            boolean prizes = r.get("v02").equals("4");
            int points = number(card.getAttribute("saldor"));
            StringBuilder rows = new StringBuilder();
            int count = 0;
            for (Element o : operations(b, r.operator)) {
                if (o.getAttribute("tipo").equals("03") != prizes) continue;
                String status = o.getAttribute("stato");
                String message = o.getAttribute("messaggio");
                if (prizes && points < number(o.getAttribute("min"))) {
                    status = "N";
                    message = "Punti insufficienti: ne servono " + o.getAttribute("min");
                }
                rows.append("<AD_ope>").append(Backend.el("AD_SEZ_codice", o.getAttribute("sezcodice")))
                        .append(Backend.el("AD_SEZ_titolo", o.getAttribute("seztitolo"))).append(Backend.el("AD_OPE_tipo", o.getAttribute("tipo")))
                        .append(Backend.el("AD_OPE_titolo", o.getAttribute("titolo"))).append(Backend.el("AD_OPE_descr", o.getAttribute("descr")))
                        .append(Backend.el("AD_OPE_stato", status)).append(Backend.el("AD_OPE_param01", o.getAttribute("codice")))
                        .append(Backend.el("AD_OPE_param02", o.getAttribute("flags"))).append(Backend.el("AD_OPE_param03", o.getAttribute("min")))
                        .append(Backend.el("AD_OPE_param04", o.getAttribute("max"))).append(Backend.el("AD_OPE_param05", o.getAttribute("pin")))
                        .append(Backend.el("AD_OPE_messaggio", message)).append("</AD_ope>");
                count++;
            }
            return Backend.ok(Backend.el("AD_numrecordtot", count) + Backend.el("AD_numblocchitot", 1) + Backend.el("AD_numblocco", 1)
                    + Backend.el("AD_numrecordblocco", count) + Backend.el("AD_CRD_idcard", card.getAttribute("id"))
                    + Backend.el("AD_CRD_saldop", card.getAttribute("saldop")) + Backend.el("AD_CRD_saldor", card.getAttribute("saldor"))
                    + Backend.el("AD_CRD_statocard", card.getAttribute("statocard")) + Backend.el("AD_CRD_blacklist", card.getAttribute("blacklist"))
                    + Backend.el("AD_CLI_statocli", card.getAttribute("statocli")) + Backend.el("AD_CLI_clientedescr", card.getAttribute("clientedescr"))
                    + Backend.el("AD_CLI_rigatesto01", card.getAttribute("rigatesto01"))
                    + Backend.el("AD_CLI_rigatesto02", "Saldo punti: " + card.getAttribute("saldor"))
                    + Backend.el("AD_CLI_rigatesto03", "Credito: " + euro(number(card.getAttribute("saldop"))))
                    + Backend.el("AD_PARAM_num", 0) + "<AD_ArrayOf_opelist>" + rows + "</AD_ArrayOf_opelist>");
        });

        b.register("OPEREG", r -> {
            Element card = Backend.find(b.first("cards"), "card", "id", r.get("v01").trim());
            if (card == null) return Backend.refused("Card non trovata");
            if (!card.getAttribute("statocard").equals("A")) return Backend.refused("Card non attiva");
            if (card.getAttribute("blacklist").equals("S")) return Backend.refused("Card in black list");
            if (!card.getAttribute("statocli").equals("A") && !card.getAttribute("statocli").equals("N")) return Backend.refused("Cliente non attivo");
            String type = r.get("v02");
            Element op = null;
            for (Element o : operations(b, r.operator)) {
                if (o.getAttribute("codice").equals(r.get("v03")) && o.getAttribute("tipo").equals(type)) op = o;
            }
            if (op == null || !op.getAttribute("stato").equals("A")) return Backend.refused("Operazione non disponibile");
            int flags = number(op.getAttribute("flags"));

            // The fields after v03: the phone (prize) or the value, then the credit flag and amount
            // when the screens sent them, then category and PIN; empty ones are not sent.
            int next = 5;
            String phone = "", value = "";
            if (type.equals("03")) phone = r.get("v04");
            else value = r.get("v04");
            String creditFlag = "", credit = "";
            if (r.get("v05").equals("S") || r.get("v05").equals("N")) {
                creditFlag = r.get("v05");
                credit = r.get("v06");
                next = 7;
            }
            List<String> rest = new ArrayList<>();
            for (int i = next; i < 30; i++) {
                if (!r.get(String.format("v%02d", i)).equals("")) rest.add(r.get(String.format("v%02d", i)));
            }
            String category = (flags & 8) != 0 && !rest.isEmpty() ? rest.get(0) : "";
            boolean askPin = op.getAttribute("pin").equals("S")
                    || (creditFlag.equals("S") && !credit.equals("") && termAttribute(b, "richcardpassw").matches("[DS]"));
            if (askPin && (rest.isEmpty() || !rest.get(rest.size() - 1).equals(card.getAttribute("pin")))) return Backend.refused("PIN errato");
            if ((flags & 8) != 0 && find(b.first("categories"), category) == null) return Backend.refused("Categoria non valida");

            int precP = number(card.getAttribute("saldop"));
            int precR = number(card.getAttribute("saldor"));
            int saldoP = precP, saldoR = precR, points = 0, amount = 0, used = 0, toPay = 0, loaded = 0, unloaded = 0;
            if (type.equals("03")) {
                points = number(op.getAttribute("min"));
                if (precR < points) return Backend.refused("Punti insufficienti");
                saldoR -= points;
            } else {
                if (!within(value, op)) return Backend.refused("Valore fuori dai limiti dell'operazione");
                if (type.equals("01")) {
                    if ((flags & 1) != 0) points = number(value);
                    else if ((flags & 10) != 0) {
                        amount = number(value);
                        points = amount * number(op.getAttribute("puntieuro")) / 100;
                        toPay = amount;
                    } else points = number(op.getAttribute("punti"));
                    saldoR += points;
                } else {
                    amount = number(value);
                    if (creditFlag.equals("S") && !credit.equals("")) used = number(credit);
                    if (used < 0 || used > amount || used > precP) return Backend.refused("Credito della card non disponibile");
                    if (op.getAttribute("segno").equals("+")) {
                        loaded = amount;
                        toPay = amount;
                        saldoP += amount;
                    } else if (op.getAttribute("segno").equals("-")) {
                        if (amount > precP) return Backend.refused("Credito della card insufficiente");
                        unloaded = amount;
                        saldoP -= amount;
                    } else {
                        unloaded = used;
                        toPay = amount - used;
                        saldoP -= used;
                    }
                }
            }
            card.setAttribute("saldop", String.valueOf(saldoP));
            card.setAttribute("saldor", String.valueOf(saldoR));

            Element movements = b.first("movements");
            String id = String.format("M%04d", Backend.children(movements, "movement").size() + 1);
            Element m = b.data.createElement("movement");
            m.setAttribute("id", id);
            m.setAttribute("card", card.getAttribute("id"));
            m.setAttribute("date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            m.setAttribute("tipo", type);
            m.setAttribute("causale", op.getAttribute("codice"));
            m.setAttribute("descr", op.getAttribute("descr"));
            m.setAttribute("punti", String.valueOf(points));
            m.setAttribute("importo", String.valueOf(amount));
            m.setAttribute("credito", String.valueOf(used));
            m.setAttribute("categoria", category.equals("") ? "" : find(b.first("categories"), category).getAttribute("codprod"));
            m.setAttribute("telefono", phone);
            m.setAttribute("precsaldop", String.valueOf(precP));
            m.setAttribute("precsaldor", String.valueOf(precR));
            m.setAttribute("saldop", String.valueOf(saldoP));
            m.setAttribute("saldor", String.valueOf(saldoR));
            m.setAttribute("operatore", r.operator.getAttribute("login"));
            m.setAttribute("stornato", "N");
            movements.appendChild(m);

            boolean prize = false;
            for (Element o : operations(b, r.operator)) {
                if (o.getAttribute("tipo").equals("03") && o.getAttribute("stato").equals("A") && saldoR >= number(o.getAttribute("min"))) prize = true;
            }
            return Backend.ok(Backend.el("AD_MOV_importo", type.equals("02") ? amount : points)
                    + Backend.el("AD_MOV_messaggio", "Movimento " + id + " registrato")
                    + Backend.el("AD_MOV_saldop", saldoP) + Backend.el("AD_MOV_precsaldop", precP)
                    + Backend.el("AD_MOV_saldor", saldoR) + Backend.el("AD_MOV_precsaldor", precR)
                    + Backend.el("AD_MOV_mostrapremio", prize ? "S" : "N")
                    + Backend.el("AD_TERM_limitepunti", termAttribute(b, "limitepunti")) + Backend.el("AD_TERM_limitepuntinum", termAttribute(b, "limitepuntinum"))
                    + Backend.el("AD_TERM_sottoscorta", termAttribute(b, "sottoscorta")) + Backend.el("AD_TERM_sottoscortamsg", termAttribute(b, "sottoscortamsg"))
                    + Backend.el("AD_MOV_importocarico", loaded) + Backend.el("AD_MOV_importoscarico", unloaded)
                    + Backend.el("AD_MOV_importodapagare", toPay));
        });
    }

    /** The operation catalogue of the operator's terminal. */
    private static List<Element> operations(Backend b, Element operator) {
        Element pdv = Backend.find(b.first("pointsofsale"), "pdv", "idpdv", operator.getAttribute("idpdv"));
        String terminal = pdv == null ? "" : pdv.getAttribute("idterm");
        for (Element catalogue : Backend.children(b.data.getDocumentElement(), "operations")) {
            if (catalogue.getAttribute("idterm").equals(terminal)) return Backend.children(catalogue, "operation");
        }
        return new ArrayList<>();
    }

    /** Whether a value (points or hundredths) lies within the operation's minimum and maximum. */
    private static boolean within(String value, Element op) {
        if (value.equals("") || !value.matches("[0-9]+")) return op.getAttribute("flags").equals("0");
        int v = number(value);
        return (op.getAttribute("min").equals("") || v >= number(op.getAttribute("min")))
                && (op.getAttribute("max").equals("") || v <= number(op.getAttribute("max")));
    }

    /** The category with this product code, or null. */
    private static Element find(Element categories, String code) {
        return Backend.find(categories, "category", "codprod", code);
    }

    private static String termAttribute(Backend b, String name) {
        return ((Element) b.first("config").getElementsByTagName("TERM").item(0)).getAttribute(name);
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Hundredths as "€ x,yy", with the sign of a credit taken. */
    static String euro(int hundredths) {
        return (hundredths < 0 ? "-" : "") + "€ " + new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ITALY)).format(Math.abs(hundredths) / 100.0);
    }
}
