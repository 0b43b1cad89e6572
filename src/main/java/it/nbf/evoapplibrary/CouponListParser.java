/*
 * Appends the coupons of one COUPONLIST block to a list the caller supplies. The gating is the
 * same as for the other replies: exactly one HostData with HD_stato "0", then exactly one
 * ApplicationData with AD_stato "0". The reply's block number sets getNextBlock, and the block
 * total only decides whether the load-more row is added. All the work is done in the constructor.
 */
package it.nbf.evoapplibrary;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a COUPONLIST reply. The coupons of the block are appended to the caller's list, followed
 * by a load-more row (type "N") while blocks remain. getMessage holds the host error and getError
 * the application refusal; both are "" when the reply is good.
 */
public class CouponListParser {
    /**
     * Stays 1 unless a good reply was read; after that it is the reply's block number plus one.
     */
    private Integer nextBlock;

    private String message, error;

    private List<CouponRow> coupons;

    /**
     * Rows are appended to _couponList, which getCoupons returns, so a list kept across blocks
     * grows with each block.
     */
    public CouponListParser(Document _document, BaseActivity _host, List<CouponRow> _couponList) {
        message = "";
        error = "";
        nextBlock = 1;
        coupons = _couponList;
        NodeList nodeHDList = _document.getElementsByTagName("HostData");
        XmlReader xr = new XmlReader();
        // A missing or repeated HostData or ApplicationData leaves message and error "" and the
        // list unchanged.
        if (nodeHDList.getLength() == 1) {
            Element nodeHD = (Element) nodeHDList.item(0);
            if (xr.getValue(nodeHD, "HD_stato").equals("0")) {
                NodeList nodeAppDataList = _document.getElementsByTagName("ApplicationData");
                if (nodeAppDataList.getLength() == 1) {
                    Element nodeAppData = (Element) nodeAppDataList.item(0);
                    if (xr.getValue(nodeAppData, "AD_stato").equals("0")) {
                        // Non-numeric block counters throw NumberFormatException from the
                        // constructor before any row is added.
                        int blockTotal = Integer.parseInt(xr.getValue(nodeAppData, "AD_numblocchitot"));
                        int blockIndex = Integer.parseInt(xr.getValue(nodeAppData, "AD_numblocco"));
                        // For example, block 3 of 3 gives nextBlock 4 and no load-more row, while
                        // block 1 of 3 gives 2 and adds one.
                        nextBlock = blockIndex + 1;
                        NodeList nodeCLList = nodeAppData.getElementsByTagName("AD_ArrayOf_couponlist");
                        if (nodeCLList.getLength() == 1) {
                            // Only element children of the single AD_ArrayOf_couponlist count. A
                            // reply with zero or several such arrays adds no coupons but can still
                            // add the load-more row.
                            for (Node node = nodeCLList.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                                if (node.getNodeType() == Node.ELEMENT_NODE) {
                                    Element nodeCP = (Element) node;
                                    // Arguments follow CouponRow's order: AD_CPN_tipo is the price
                                    // type, placed before the prices, and AD_CPN_pubblicita is the
                                    // price text. Every real coupon gets row type "S".
                                    _couponList.add(new CouponRow(xr.getValue(nodeCP, "AD_CPN_id"), xr.getValue(nodeCP, "AD_CPN_titolo"),
                                            xr.getValue(nodeCP, "AD_CPN_sottotitolo"), xr.getValue(nodeCP, "AD_CPN_validoal"),
                                            xr.getValue(nodeCP, "AD_CPN_tipo"), xr.getValue(nodeCP, "AD_CPN_prezzointero"),
                                            xr.getValue(nodeCP, "AD_CPN_prezzocoupon"), xr.getValue(nodeCP, "AD_CPN_percsconto"),
                                            xr.getValue(nodeCP, "AD_CPN_pubblicita"), "S"));
                                }
                            }
                        }
                        // While blocks remain, a last row of type "N" asks for the next one.
                        if (blockIndex < blockTotal) {
                            // Every field is empty except the row type, so only getRowType tells
                            // this row apart.
                            _couponList.add(new CouponRow("", "", "", "", "", "", "", "", "", "N"));
                        }
                    } else {
                        error = xr.getValue(nodeAppData, "AD_descr");
                    }
                }
            } else {
                // Same layout as CardResponse: host description, newline, lbl_errhd and the
                // absolute status on four digits, e.g. "-12" gives "0012)".
                message = xr.getValue(nodeHD, "HD_descr") + "\n " + _host.getString(_host.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", _host.getApplicationContext().getPackageName())) + String.format("%4s", String.format("%4s", Integer.valueOf(Math.abs(Integer.parseInt(xr.getValue(nodeHD, "HD_stato"))))).replace(' ', '0')) + ")";
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public List<CouponRow> getCoupons() {
        return coupons;
    }

    public Integer getNextBlock() {
        return nextBlock;
    }
}
