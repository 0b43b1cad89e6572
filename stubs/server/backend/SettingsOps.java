/*
 * Adds handlers to a Backend; token requests rewrite the operator element, and HELPLIST lists help
 * images.
 */
package backend;

import org.w3c.dom.Element;

/**
 * Push registration (PUSHREG stores the operator's token, PUSHUNREG removes it) and the pages of
 * the login help (HELPLIST, answered before login) of the backend stand-in.
 */
class SettingsOps {
    void register(Backend backend) {
        backend.register("PUSHREG", r -> {
            r.operator.setAttribute("token", r.get("v02"));
            return Backend.ok("");
        });
        backend.register("PUSHUNREG", r -> {
            r.operator.setAttribute("token", "");
            return Backend.ok("");
        });
        backend.registerOpen("HELPLIST", r -> {
            StringBuilder pages = new StringBuilder();
            for (Element help : Backend.children(backend.first("helplist"), "help")) {
                pages.append("<AD_help>").append(Backend.el("AD_immagine", help.getAttribute("image"))).append("</AD_help>");
            }
            return Backend.ok("<AD_ArrayOf_helplist>" + pages + "</AD_ArrayOf_helplist>");
        });
    }
}
