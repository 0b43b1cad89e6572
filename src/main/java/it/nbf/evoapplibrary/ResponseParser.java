/*
 * Both constructors check statuses the same way. Only the three-argument form, on success, also
 * walks the statistics list in document order. Rows of one group must arrive next to each other,
 * because a header is written each time AD_STA_gruppo differs from the previous row's. A group
 * split into two runs therefore gets two headers.
 */
package it.nbf.evoapplibrary;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a plain server reply: the host error (HD_stato not 0) and the application message
 * (AD_descr when AD_stato is not 0), both "" on success. The three-argument form also appends
 * the statistics list (AD_ArrayOf_statslist) to the caller's rows, with a group header row each
 * time the group changes.
 */
public class ResponseParser {
    private String errorMessage = "";
    private String message = "";
    /**
     * The caller's list, or null when the two-argument constructor was used.
     */
    private List<StatsRow> items;

    public ResponseParser(Document _document, BaseActivity _host) {
        // A null list makes a successful reply read nothing beyond the statuses.
        this(_document, _host, null);
    }

    public ResponseParser(Document _document, BaseActivity _host, List<StatsRow> _rows) {
        items = _rows;
        NodeList nodeHDList = _document.getElementsByTagName("HostData");
        XmlReader xr = new XmlReader();
        if (nodeHDList.getLength() == 1) {
            Element nodeHD = (Element) nodeHDList.item(0);
            if (xr.getValue(nodeHD, "HD_stato").equals("0")) {
                NodeList nodeAppDataList = _document.getElementsByTagName("ApplicationData");
                if (nodeAppDataList.getLength() == 1) {
                    Element nodeAppData = (Element) nodeAppDataList.item(0);
                    if (!xr.getValue(nodeAppData, "AD_stato").equals("0")) {
                        message = xr.getValue(nodeAppData, "AD_descr");
                    } else if (_rows != null) {
                        NodeList nodeList = nodeAppData.getElementsByTagName("AD_ArrayOf_statslist");
                        // Starting from "" means the first row gets a header unless its own group
                        // is "". Groups A, A, B give: header A, row, row, header B, row.
                        String lastGroup = "";
                        for (Node node = nodeList.getLength() == 0 ? null : nodeList.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                            Element row = (Element) node;
                            String group = xr.getValue(row, "AD_STA_gruppo");
                            if (!group.equals(lastGroup)) {
                                // A header carries only the group title; every other field is
                                // empty and the row type is "S".
                                _rows.add(new StatsRow(xr.getValue(row, "AD_STA_titologruppo"), "", "", "", "", "", "", "", "", "S"));
                                lastGroup = group;
                            }
                            // A value row also repeats its group title and has row type "N".
                            _rows.add(new StatsRow(xr.getValue(row, "AD_STA_titologruppo"),
                                    xr.getValue(row, "AD_STA_titolo01"), xr.getValue(row, "AD_STA_valore01"), xr.getValue(row, "AD_STA_formato01"), xr.getValue(row, "AD_STA_descr01"),
                                    xr.getValue(row, "AD_STA_titolo02"), xr.getValue(row, "AD_STA_valore02"), xr.getValue(row, "AD_STA_formato02"), xr.getValue(row, "AD_STA_descr02"), "N"));
                        }
                    }
                }
            } else {
                // Same layout as CardResponse: host description, lbl_errhd and the status in four digits.
                errorMessage = xr.getValue(nodeHD, "HD_descr") + "\n " + _host.getString(_host.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", _host.getApplicationContext().getPackageName())) + String.format("%4s", Integer.valueOf(Math.abs(Integer.parseInt(xr.getValue(nodeHD, "HD_stato"))))).replace(' ', '0') + ")";
            }
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The same list the caller passed in, now with the rows appended, or null.
     */
    public List<StatsRow> getItems() {
        return items;
    }
}
