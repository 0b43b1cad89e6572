/*
 * Successive replies can fill one list, because the list is kept by reference and getRows returns
 * the same object the caller passed in. The constructor checks the host status, then the
 * application status. Only when both are "0" does it read the block counters and append rows. A
 * host failure fills error, an application failure fills message, and in both cases the list is
 * left as it was. A reply without exactly one HostData or one ApplicationData sets nothing at all.
 */
package it.nbf.evoapplibrary;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads one block of the movement list (MOVLIST) and appends its rows, as ItemStyle, to the
 * caller's list. When more blocks remain a last row with rowType "N" is added: the "load more"
 * entry. getNbloc gives the block to ask next, getPageSize the records per block.
 */
public class MovementsResponse {
    /**
     * Stays "" unless HD_stato is not "0", so callers test it against the empty string.
     */
    private String error = "";
    private String message = "";
    private List<ItemStyle> rows;
    /**
     * getNbloc returns 1 until a reply succeeds; after that it is the received block plus one,
     * unless setPage has replaced it.
     */
    private Integer nbloc = 1;
    /**
     * Stays 0 until a successful reply supplies AD_numrecordblocco.
     */
    private Integer pageSize = 0;

    public MovementsResponse(Document _document, BaseActivity _host, List<ItemStyle> _rows) {
        // Held by reference: the rows appended below go into the caller's own list.
        rows = _rows;
        NodeList nodeHDList = _document.getElementsByTagName("HostData");
        XmlReader xr = new XmlReader();
        // Same gating as CardResponse: one HostData with status 0, then one ApplicationData.
        if (nodeHDList.getLength() == 1) {
            Element nodeHD = (Element) nodeHDList.item(0);
            if (xr.getValue(nodeHD, "HD_stato").equals("0")) {
                NodeList nodeAppDataList = _document.getElementsByTagName("ApplicationData");
                if (nodeAppDataList.getLength() == 1) {
                    Element nodeAppData = (Element) nodeAppDataList.item(0);
                    if (xr.getValue(nodeAppData, "AD_stato").equals("0")) {
                        // getValue returns "" for a missing tag, and parseInt then throws
                        // NumberFormatException out of the constructor; this happens before any
                        // row is appended.
                        int blockTotal = Integer.parseInt(xr.getValue(nodeAppData, "AD_numblocchitot"));
                        int block = Integer.parseInt(xr.getValue(nodeAppData, "AD_numblocco"));
                        pageSize = Integer.parseInt(xr.getValue(nodeAppData, "AD_numrecordblocco"));
                        // For example, block 2 of 5 gives nbloc 3.
                        nbloc = block + 1;
                        NodeList nodeList = nodeAppData.getElementsByTagName("AD_ArrayOf_movlist");
                        // Walks only the direct children of the first AD_ArrayOf_movlist. With no
                        // such element, node starts as null and no rows are added.
                        for (Node node = nodeList.getLength() == 0 ? null : nodeList.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                            // Whitespace between elements is a text node, and it is skipped here.
                            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                            Element row = (Element) node;
                            // Each field falls back to "" when its tag is absent from the movement
                            // element. Data rows get row type "S".
                            _rows.add(new ItemStyle(xr.getValue(row, "AD_MOV_idmov"), xr.getValue(row, "AD_MOV_titolo"), xr.getValue(row, "AD_MOV_icona"), xr.getValue(row, "AD_MOV_pathicona"),
                                    xr.getValue(row, "AD_MOV_coloreA"), xr.getValue(row, "AD_MOV_coloreB"), xr.getValue(row, "AD_MOV_coloreC"), xr.getValue(row, "AD_MOV_coloreD"),
                                    xr.getValue(row, "AD_MOV_stato"), xr.getValue(row, "AD_MOV_etichetta"), xr.getValue(row, "AD_MOV_tag"), xr.getValue(row, "AD_MOV_nota"),
                                    xr.getValue(row, "AD_MOV_stornabile"), xr.getValue(row, "AD_MOV_lblstorno"),
                                    xr.getValue(row, "AD_MOV_valore01"), xr.getValue(row, "AD_MOV_spec01"), xr.getValue(row, "AD_MOV_valore02"), xr.getValue(row, "AD_MOV_spec02"),
                                    xr.getValue(row, "AD_MOV_valore03"), xr.getValue(row, "AD_MOV_spec03"), xr.getValue(row, "AD_MOV_valore04"), xr.getValue(row, "AD_MOV_spec04"),
                                    xr.getValue(row, "AD_MOV_valore05"), xr.getValue(row, "AD_MOV_spec05"), xr.getValue(row, "AD_MOV_etichetta1"), "S", _host));
                        }
                        // Block 3 of 5 adds the "N" row after the data rows, so it is always last;
                        // block 5 of 5 adds none.
                        if (block < blockTotal) {
                            _rows.add(new ItemStyle("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "N", _host));
                        }
                    } else {
                        message = xr.getValue(nodeAppData, "AD_descr");
                    }
                }
            } else {
                // Same layout as CardResponse: host description, lbl_errhd and the status in four digits.
                error = xr.getValue(nodeHD, "HD_descr") + "\n " + _host.getString(_host.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", _host.getApplicationContext().getPackageName())) + String.format("%4s", Integer.valueOf(Math.abs(Integer.parseInt(xr.getValue(nodeHD, "HD_stato"))))).replace(' ', '0') + ")";
            }
        }
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public List<ItemStyle> getRows() {
        return rows;
    }

    public Integer getNbloc() {
        return nbloc;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * Replaces the next block number, whatever the constructor worked out.
     */
    public void setPage(int page) {
        nbloc = page;
    }
}
