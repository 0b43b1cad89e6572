package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The client search of the backend stand-in, on the data's {@code <clients>}: CLILIST answers the
 * clients any of whose fields holds the text v01 (ignoring case), in blocks of BLOCK asked for by
 * nbloc ("" = the first), each row with its three text lines and its card in AD_param07.
 */
class ClientOps {
    /** Clients per CLILIST block. */
    static final int BLOCK = 2;

    void register(Backend b) {
        b.register("CLILIST", r -> {
            String text = r.get("v01").toLowerCase(Locale.ROOT);
            List<Element> list = new ArrayList<>();
            for (Element c : Backend.children(b.first("clients"), "client")) {
                for (int i = 0; i < c.getAttributes().getLength(); i++) {
                    Node a = c.getAttributes().item(i);
                    if (a.getNodeValue().toLowerCase(Locale.ROOT).contains(text)) {
                        list.add(c);
                        break;
                    }
                }
            }
            int blocks = (list.size() + BLOCK - 1) / BLOCK;
            int block = r.get("nbloc").equals("") ? 1 : Integer.parseInt(r.get("nbloc"));
            List<Element> rows = list.subList(Math.min(list.size(), (block - 1) * BLOCK), Math.min(list.size(), block * BLOCK));
            StringBuilder sb = new StringBuilder();
            for (Element c : rows) {
                // Lines as "size|bold|text": name, card, address
                sb.append("<AD_cliente>").append(Backend.el("AD_codice", c.getAttribute("id")))
                        .append(Backend.el("AD_param07", c.getAttribute("card")))
                        .append(Backend.el("AD_rigaparam01", "M||" + c.getAttribute("cognome") + " " + c.getAttribute("nome")))
                        .append(Backend.el("AD_rigaparam02", "S|N|Card " + c.getAttribute("card")))
                        .append(Backend.el("AD_rigaparam03", "S|N|" + c.getAttribute("indirizzo") + " " + c.getAttribute("citta")))
                        .append("</AD_cliente>");
            }
            return Backend.ok(Backend.el("AD_numblocchitot", blocks)
                    + Backend.el("AD_numblocco", block) + Backend.el("AD_numrecordblocco", rows.size())
                    + "<AD_ArrayOf_clilist>" + sb + "</AD_ArrayOf_clilist>");
        });
    }
}
