package backend;

import org.w3c.dom.Element;

/**
 * The personalised operations of the backend stand-in, on the data's {@code <opepers>}: OPEPERSREG
 * applies the operation named by the menu code (v02) to the card or code given (v01), which must
 * be one of the data's cards or of the codes listed there. A "timbro" operation counts one stamp
 * more up to its max; a "unica" one may be applied once per card or code. The reply holds the
 * outcome in three messages; an unknown code or operation is refused with its description.
 */
class OpePersOps {
    void register(Backend b) {
        b.register("OPEPERSREG", r -> {
            Element section = b.first("opepers");
            String target = r.get("v01");
            Element op = Backend.find(section, "operation", "code", r.get("v02"));
            if (op == null) return Backend.refused("Operazione sconosciuta: " + r.get("v02"));
            Element cards = b.first("cards");
            boolean card = cards != null && Backend.find(cards, "card", "id", target) != null;
            if (!card && Backend.find(section, "code", "value", target) == null) return Backend.refused("Codice sconosciuto: " + target);
            Element applied = null;
            for (Element a : Backend.children(section, "applied")) {
                if (a.getAttribute("operation").equals(op.getAttribute("code")) && a.getAttribute("target").equals(target)) applied = a;
            }
            int count = applied == null ? 0 : Integer.parseInt(applied.getAttribute("count"));
            String descr = op.getAttribute("descr");
            if (op.getAttribute("kind").equals("unica") && count > 0) return Backend.refused(descr + " già registrato per " + target);
            if (op.getAttribute("kind").equals("timbro") && count >= Integer.parseInt(op.getAttribute("max"))) {
                return Backend.refused("Raccolta " + descr + " già completata per " + target);
            }
            if (applied == null) {
                applied = b.data.createElement("applied");
                applied.setAttribute("operation", op.getAttribute("code"));
                applied.setAttribute("target", target);
                section.appendChild(applied);
            }
            applied.setAttribute("count", String.valueOf(++count));
            String who = (card ? "Card " : "Codice ") + target;
            if (op.getAttribute("kind").equals("timbro")) {
                int max = Integer.parseInt(op.getAttribute("max"));
                return Backend.ok(Backend.el("AD_messaggio01", descr + " registrato") + Backend.el("AD_messaggio02", who + ": " + count + " di " + max)
                        + Backend.el("AD_messaggio03", count == max ? "Raccolta completata: premio disponibile" : ""));
            }
            return Backend.ok(Backend.el("AD_messaggio01", descr + " registrato") + Backend.el("AD_messaggio02", who) + Backend.el("AD_messaggio03", ""));
        });
    }
}
