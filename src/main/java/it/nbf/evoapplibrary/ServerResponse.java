/*
 * Exactly one outcome is set. errorMessage is set when HD_stato is not "0". infoMessage is set
 * when AD_stato is not "0". Otherwise title and message are set. Every other field stays "". When
 * the reply lacks exactly one HostData or one ApplicationData, all four getters return "".
 */
package it.nbf.evoapplibrary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Risposta semplice del server (es. FORGOTPWD): errore dell'host, descrizione applicativa quando
 * AD_stato non e' "0", altrimenti titolo e messaggio (AD_titolo, AD_messaggio).
 */
public class ServerResponse {
    private String errorMessage = "";
    private String infoMessage = "";
    private String title = "";
    private String message = "";

    public ServerResponse(Document doc, BaseActivity activityContext) {
        XmlReader xr = new XmlReader();
        NodeList nodeList = doc.getElementsByTagName("HostData");

        if (nodeList.getLength() == 1) {
            Element element = (Element) nodeList.item(0);
            if (xr.getValue(element, "HD_stato").equals("0")) {
                // nodeList and element are reused: from here on they refer to ApplicationData, not
                // HostData.
                nodeList = doc.getElementsByTagName("ApplicationData");
                if (nodeList.getLength() == 1) {
                    element = (Element) nodeList.item(0);
                    if (xr.getValue(element, "AD_stato").equals("0")) {
                        title = xr.getValue(element, "AD_titolo");
                        message = xr.getValue(element, "AD_messaggio");
                    } else {
                        infoMessage = xr.getValue(element, "AD_descr");
                    }
                }
            } else {
                // HD_stato "-7" becomes 7, then "   7", then "0007", followed by the closing ")".
                // A missing HD_stato arrives here as "", and parseInt throws.
                errorMessage = xr.getValue(element, "HD_descr") + "\n " + activityContext.getString(activityContext.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", activityContext.getApplicationContext().getPackageName())) + String.format("%4s", Math.abs(Integer.parseInt(xr.getValue(element, "HD_stato")))).replace(' ', '0') + ")";
            }
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
