/*
 * Fills six strings from the reply in the constructor, and only one group is set for any reply:
 * the host error text, the application description or the three messages. status keeps AD_stato
 * whenever ApplicationData was read. A caller can therefore tell "not read" ("") from refused
 * (non-"0") and accepted ("0").
 */
package it.nbf.evoapplibrary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the reply of an operation that returns only an outcome (status, description and up to
 * three messages), such as the card registration. Fields stay empty strings unless read.
 */
public class HostResponse {
    private String errorMessage = "";
    private String description = "";
    /**
     * AD_stato as text; it is "" when HostData failed or when either element was missing or
     * repeated.
     */
    private String status = "";
    private String message1 = "";
    private String message2 = "";
    private String message3 = "";

    public HostResponse(Document doc, BaseActivity context) {
        // The count covers the whole document, so a nested HostData also counts, and two of them
        // stop all reading.
        NodeList nodes = doc.getElementsByTagName("HostData");
        XmlReader reader = new XmlReader();
        // Same gating as DataResponse: one HostData with HD_stato "0", then one ApplicationData;
        // AD_stato other than "0" gives the description instead of the messages.
        if (nodes.getLength() == 1) {
            Element element = (Element) nodes.item(0);
            if (reader.getValue(element, "HD_stato").equals("0")) {
                NodeList dataNodes = doc.getElementsByTagName("ApplicationData");
                if (dataNodes.getLength() == 1) {
                    Element elemD = (Element) dataNodes.item(0);
                    status = reader.getValue(elemD, "AD_stato");
                    if (status.equals("0")) {
                        message1 = reader.getValue(elemD, "AD_messaggio01");
                        message2 = reader.getValue(elemD, "AD_messaggio02");
                        message3 = reader.getValue(elemD, "AD_messaggio03");
                    } else {
                        // On refusal the three messages stay "".
                        description = reader.getValue(elemD, "AD_descr");
                    }
                }
            } else {
                // Host error text as in DataResponse, e.g. HD_stato "-12" ends in "0012)".
                errorMessage = reader.getValue(element, "HD_descr") + "\n "
                        + context.getString(context.getApplicationContext().getResources().getIdentifier(
                                "lbl_errhd", "string", context.getApplicationContext().getPackageName()))
                        + String.format("%4s", Math.abs(Integer.parseInt(reader.getValue(element, "HD_stato")))).replace(' ', '0') + ")";
            }
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage1() {
        return message1;
    }

    public String getMessage2() {
        return message2;
    }

    public String getMessage3() {
        return message3;
    }
}
