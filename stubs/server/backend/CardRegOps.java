package backend;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The card registration of the backend stand-in, on the data's {@code <cardform>} and
 * {@code <registrations>}: CARDANAGLIST answers the form's fields for the card v02 (empty for a
 * card not registered yet, with the stored values for a registered one; IDCARD carries the card);
 * CARDREG checks the values v04 of the fields named in v03 against the form's rules and stores
 * them on the card v02.
 */
class CardRegOps {
    void register(Backend b) {
        b.register("CARDANAGLIST", r -> {
            Element card = Backend.find(b.first("cards"), "card", "id", r.get("v02"));
            if (card == null) return Backend.refused("Card non trovata");
            Element reg = Backend.find(b.first("registrations"), "registration", "card", r.get("v02"));
            Element form = b.first("cardform");
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (Element f : Backend.children(form, "field")) {
                String value = f.getAttribute("code").equals("IDCARD") ? r.get("v02") : reg == null ? "" : reg.getAttribute(f.getAttribute("code"));
                // The field's settings in AD_param01..08: element, type, required, min and max
                // length, hint, name for messages, options
                sb.append("<AD_campo>").append(Backend.el("AD_sezcodice", f.getAttribute("section")))
                        .append(Backend.el("AD_seztitolo", f.getAttribute("sectiontitle")))
                        .append(Backend.el("AD_codice", f.getAttribute("code")))
                        .append(Backend.el("AD_titolo", f.getAttribute("label")))
                        .append(Backend.el("AD_valore", value))
                        .append(Backend.el("AD_param01", f.getAttribute("element")))
                        .append(Backend.el("AD_param02", f.getAttribute("type")))
                        .append(Backend.el("AD_param03", f.getAttribute("required")))
                        .append(Backend.el("AD_param04", f.getAttribute("minlen")))
                        .append(Backend.el("AD_param05", f.getAttribute("maxlen")))
                        .append(Backend.el("AD_param06", f.getAttribute("hint")))
                        .append(Backend.el("AD_param07", f.getAttribute("name")))
                        .append(Backend.el("AD_param08", f.getAttribute("options")))
                        .append(Backend.el("AD_param09", "")).append(Backend.el("AD_param10", ""))
                        .append("</AD_campo>");
                n++;
            }
            return Backend.ok(Backend.el("AD_numrecordtot", n) + Backend.el("AD_numblocchitot", 1)
                    + Backend.el("AD_numblocco", 1) + Backend.el("AD_numrecordblocco", n)
                    + Backend.el("AD_messaggio01", form.getAttribute(reg == null ? "titlenew" : "titleupd"))
                    + "<AD_ArrayOf_cardanaglist>" + sb + "</AD_ArrayOf_cardanaglist>");
        });

        b.register("CARDREG", r -> {
            String id = r.get("v02");
            if (Backend.find(b.first("cards"), "card", "id", id) == null) return Backend.refused("Card non trovata");
            String[] names = r.get("v03").split("\\|", -1);
            String[] values = r.get("v04").split("\\|", -1);
            if (names.length != values.length) return Backend.refused("Dati non validi");
            Map<String, String> sent = new HashMap<>();
            for (int i = 0; i < names.length; i++) sent.put(names[i], values[i]);
            for (Element f : Backend.children(b.first("cardform"), "field")) {
                String v = sent.getOrDefault(f.getAttribute("code"), "");
                if (v.equals("")) {
                    if (f.getAttribute("required").equals("S")) return Backend.refused(f.getAttribute("name") + ": campo obbligatorio");
                } else if (!valid(f, v)) {
                    return Backend.refused(f.getAttribute("name") + ": valore non valido");
                }
            }
            Element reg = Backend.find(b.first("registrations"), "registration", "card", id);
            boolean update = reg != null;
            if (!update) {
                reg = b.data.createElement("registration");
                reg.setAttribute("card", id);
                b.first("registrations").appendChild(reg);
            }
            for (Element f : Backend.children(b.first("cardform"), "field")) {
                if (!f.getAttribute("code").equals("IDCARD")) reg.setAttribute(f.getAttribute("code"), sent.getOrDefault(f.getAttribute("code"), ""));
            }
            return Backend.ok(Backend.el("AD_messaggio01", update ? "Dati della card aggiornati" : "Card registrata")
                    + Backend.el("AD_messaggio02", "Card " + id) + Backend.el("AD_messaggio03", ""));
        });
    }

    /** A non-empty value against its field's length, type and options. */
    private static boolean valid(Element f, String v) {
        if (!f.getAttribute("minlen").equals("") && v.length() < Integer.parseInt(f.getAttribute("minlen"))) return false;
        if (!f.getAttribute("maxlen").equals("") && v.length() > Integer.parseInt(f.getAttribute("maxlen"))) return false;
        if (f.getAttribute("element").equals("SELECT")) return Arrays.asList(f.getAttribute("options").split("\\|", -1)).contains(v);
        switch (f.getAttribute("type")) {
            case "EMAIL": return v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
            case "TEL": return v.matches("\\+?[0-9]{6,14}");
            case "NUMBER": return v.matches("[0-9]+");
            case "CHECKBOX": return v.equals("S");
            case "DATE":
                try {
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    df.setLenient(false);
                    return v.length() == 10 && df.parse(v) != null;
                } catch (Exception e) {
                    return false;
                }
            default: return true;
        }
    }
}
