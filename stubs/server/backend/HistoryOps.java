package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The history operations of the backend stand-in, on the movements of the data's
 * {@code <movements>} (booked by MovementOps' OPEREG, or there from the start) that the operator
 * booked. MOVLIST: newest first, in blocks (nbloc), filtered by the codes the app sends (v01 R
 * points and prizes, P card credit; v02 S prizes only; v03 S reversed only). MOVSTORNO (v01
 * movement, v02 its type): reverses a movement once, taking what it moved off the card's
 * balances. STATSLIST (v01 from, v02 to, dd/MM/yyyy): totals of the movements not reversed within
 * the dates, in groups of two-column rows.
 */
class HistoryOps {
    /** Movements per MOVLIST block. */
    static final int BLOCK = 5;

    void register(Backend b) {
        b.register("MOVLIST", r -> {
            List<Element> list = new ArrayList<>();
            for (Element m : movements(b, r.operator)) {
                String type = m.getAttribute("tipo");
                if (r.get("v01").equals("R") && type.equals("02")) continue;
                if (r.get("v01").equals("P") && !type.equals("02")) continue;
                if (r.get("v02").equals("S") && !type.equals("03")) continue;
                if (r.get("v03").equals("S") && !m.getAttribute("stornato").equals("S")) continue;
                list.add(m);
            }
            int blocks = Math.max(1, (list.size() + BLOCK - 1) / BLOCK);
            int block = r.get("nbloc").equals("") ? 1 : Integer.parseInt(r.get("nbloc"));
            List<Element> rows = list.subList(Math.min(list.size(), (block - 1) * BLOCK), Math.min(list.size(), block * BLOCK));
            StringBuilder sb = new StringBuilder();
            for (Element m : rows) {
                boolean reversed = m.getAttribute("stornato").equals("S");
                int points = delta(m, "saldor"), credit = delta(m, "saldop");
                String moved = m.getAttribute("tipo").equals("02") ? MovementOps.euro(credit) : (points > 0 ? "+" : "") + points + " punti";
                String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(m.getAttribute("date")));
                sb.append("<AD_mov>").append(Backend.el("AD_MOV_idmov", m.getAttribute("id"))).append(Backend.el("AD_MOV_titolo", m.getAttribute("descr")))
                        .append(Backend.el("AD_MOV_coloreD", (m.getAttribute("tipo").equals("02") ? credit : points) < 0 ? "D" : "A"))
                        .append(Backend.el("AD_MOV_stato", m.getAttribute("tipo"))).append(Backend.el("AD_MOV_stornabile", reversed ? "N" : "S"))
                        .append(Backend.el("AD_MOV_valore01", date)).append(Backend.el("AD_MOV_spec01", "M|S|Data"))
                        .append(Backend.el("AD_MOV_valore02", m.getAttribute("descr"))).append(Backend.el("AD_MOV_spec02", "L|S|Operazione"))
                        .append(Backend.el("AD_MOV_valore03", m.getAttribute("card"))).append(Backend.el("AD_MOV_spec03", "S|S|Card"))
                        .append(Backend.el("AD_MOV_valore04", moved)).append(Backend.el("AD_MOV_spec04", "L|S"))
                        .append(Backend.el("AD_MOV_valore05", reversed ? "Stornato" : "")).append(Backend.el("AD_MOV_spec05", reversed ? "S|S|Stato" : "S|N|Stato"))
                        .append("</AD_mov>");
            }
            return Backend.ok(Backend.el("AD_numrecordtot", list.size()) + Backend.el("AD_numblocchitot", blocks)
                    + Backend.el("AD_numblocco", block) + Backend.el("AD_numrecordblocco", BLOCK)
                    + "<AD_ArrayOf_movlist>" + sb + "</AD_ArrayOf_movlist>");
        });

        b.register("MOVSTORNO", r -> {
            Element m = Backend.find(b.first("movements"), "movement", "id", r.get("v01"));
            if (m == null || !m.getAttribute("operatore").equals(r.operator.getAttribute("login")) || !m.getAttribute("tipo").equals(r.get("v02"))) {
                return Backend.refused("Movimento non trovato");
            }
            if (m.getAttribute("stornato").equals("S")) return Backend.refused("Movimento già stornato");
            Element card = Backend.find(b.first("cards"), "card", "id", m.getAttribute("card"));
            if (card == null) return Backend.refused("Card non trovata");
            int saldoP = MovementOps.number(card.getAttribute("saldop")) - delta(m, "saldop");
            int saldoR = MovementOps.number(card.getAttribute("saldor")) - delta(m, "saldor");
            if (saldoP < 0 || saldoR < 0) return Backend.refused("Saldo della card insufficiente per lo storno");
            card.setAttribute("saldop", String.valueOf(saldoP));
            card.setAttribute("saldor", String.valueOf(saldoR));
            m.setAttribute("stornato", "S");
            return Backend.ok("");
        });

        b.register("STATSLIST", r -> {
            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
            day.setLenient(false);
            String from, to;
            try {
                from = new SimpleDateFormat("yyyyMMdd").format(day.parse(r.get("v01").trim()));
                to = new SimpleDateFormat("yyyyMMdd").format(day.parse(r.get("v02").trim()));
            } catch (Exception e) {
                return Backend.refused("Intervallo di date non valido");
            }
            int points = 0, pointsCount = 0, prizes = 0, prizePoints = 0, creditCount = 0, loaded = 0, used = 0, reversed = 0, count = 0;
            for (Element m : movements(b, r.operator)) {
                String date = m.getAttribute("date").substring(0, 8);
                if (date.compareTo(from) < 0 || date.compareTo(to) > 0) continue;
                count++;
                if (m.getAttribute("stornato").equals("S")) {
                    reversed++;
                    continue;
                }
                int credit = delta(m, "saldop");
                if (m.getAttribute("tipo").equals("01")) {
                    pointsCount++;
                    points += delta(m, "saldor");
                } else if (m.getAttribute("tipo").equals("03")) {
                    prizes++;
                    prizePoints -= delta(m, "saldor");
                } else {
                    creditCount++;
                }
                if (credit > 0) loaded += credit;
                else used -= credit;
            }
            if (count == 0) return Backend.refused("Nessun movimento nel periodo");
            return Backend.ok("<AD_ArrayOf_statslist>"
                    + row("RAC", "Raccolta punti", "Movimenti", pointsCount, "", "", "Punti caricati", points, "", "punti")
                    + row("RAC", "Raccolta punti", "Premi", prizes, "", "", "Punti utilizzati", prizePoints, "", "punti")
                    + row("PRE", "Credito card", "Ricariche", loaded, "CUR", "", "Credito utilizzato", used, "CUR", "")
                    + row("PRE", "Credito card", "Movimenti", creditCount, "", "", "Stornati", reversed, "", "nel periodo")
                    + "</AD_ArrayOf_statslist>");
        });
    }

    /** One statistics row: group, then title, value, format and description of each column. */
    private static String row(String group, String groupTitle, String t1, int v1, String f1, String d1, String t2, int v2, String f2, String d2) {
        return "<AD_stat>" + Backend.el("AD_STA_gruppo", group) + Backend.el("AD_STA_titologruppo", groupTitle)
                + Backend.el("AD_STA_titolo01", t1) + Backend.el("AD_STA_valore01", v1) + Backend.el("AD_STA_formato01", f1) + Backend.el("AD_STA_descr01", d1)
                + Backend.el("AD_STA_titolo02", t2) + Backend.el("AD_STA_valore02", v2) + Backend.el("AD_STA_formato02", f2) + Backend.el("AD_STA_descr02", d2)
                + "</AD_stat>";
    }

    /** The operator's movements, newest first. */
    private static List<Element> movements(Backend b, Element operator) {
        List<Element> list = new ArrayList<>();
        for (Element m : Backend.children(b.first("movements"), "movement")) {
            if (m.getAttribute("operatore").equals(operator.getAttribute("login"))) list.add(m);
        }
        Collections.sort(list, (x, y) -> (y.getAttribute("date") + y.getAttribute("id")).compareTo(x.getAttribute("date") + x.getAttribute("id")));
        return list;
    }

    /** What a movement moved on one of the card's balances (saldop credit, saldor points). */
    private static int delta(Element m, String balance) {
        return MovementOps.number(m.getAttribute(balance)) - MovementOps.number(m.getAttribute("prec" + balance));
    }
}
