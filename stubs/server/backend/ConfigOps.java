package backend;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The configuration operation and FORGOTPWD of the backend stand-in.
 * CONFIG (after the operator check): the operator's login and last access (AD_UTE_*), his point of
 * sale (AD_PDV_*), each element of the data's {@code <config>} as AD_TAG_attribute, and the
 * {@code <menu>} entries as AD_ArrayOf_menulist rows and the {@code <categories>} as
 * AD_ArrayOf_categlist rows; it records the access as the operator's new last access.
 * FORGOTPWD (open, no login): v01 is an e-mail; a known one gets a title and a message naming it,
 * an unknown one is refused.
 */
class ConfigOps {
    void register(Backend backend) {
        backend.register("CONFIG", r -> {
            Element operator = r.operator;
            StringBuilder sb = new StringBuilder();
            sb.append(Backend.el("AD_UTE_login", operator.getAttribute("login")));
            sb.append(Backend.el("AD_UTE_pwd", operator.getAttribute("pwd")));
            sb.append(Backend.el("AD_UTE_datalastacc", operator.getAttribute("datalastacc")));
            Element pdv = Backend.find(backend.first("pointsofsale"), "pdv", "idpdv", operator.getAttribute("idpdv"));
            if (pdv != null) sb.append(Backend.attributes(pdv, "AD_PDV_"));
            NodeList parts = backend.first("config").getChildNodes();
            for (int i = 0; i < parts.getLength(); i++) {
                if (parts.item(i) instanceof Element) {
                    Element part = (Element) parts.item(i);
                    sb.append(Backend.attributes(part, "AD_" + part.getTagName() + "_"));
                }
            }
            sb.append("<AD_ArrayOf_menulist>");
            for (Element entry : Backend.children(backend.first("menu"), "entry")) {
                sb.append("<AD_menu>").append(Backend.attributes(entry, "AD_")).append("</AD_menu>");
            }
            sb.append("</AD_ArrayOf_menulist>");
            // MovementOps' product categories, one AD_categ row each
            sb.append("<AD_ArrayOf_categlist>");
            for (Element category : Backend.children(backend.first("categories"), "category")) {
                sb.append("<AD_categ>").append(Backend.attributes(category, "AD_CAT_")).append("</AD_categ>");
            }
            sb.append("</AD_ArrayOf_categlist>");
            operator.setAttribute("datalastacc", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
            return Backend.ok(sb.toString());
        });
        backend.registerOpen("FORGOTPWD", r -> {
            String email = r.get("v01").trim();
            for (Element o : Backend.children(backend.first("operators"), "operator")) {
                if (o.getAttribute("email").equalsIgnoreCase(email)) {
                    return Backend.ok(Backend.el("AD_titolo", "Recupero password")
                            + Backend.el("AD_messaggio", "Le credenziali dell'operatore " + o.getAttribute("login") + " sono state inviate a " + email));
                }
            }
            return Backend.refused("Nessun operatore registrato con l'indirizzo " + email);
        });
    }
}
