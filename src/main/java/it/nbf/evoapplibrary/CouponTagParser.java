package it.nbf.evoapplibrary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a COUPONTAG reply. getTagStatus is "" when the coupon was marked used, else the server's
 * reason for refusing it; getErrorMessage holds the host error.
 */
public class CouponTagParser {
    private String tagStatus, errorMessage;

    public CouponTagParser(Document _document, BaseActivity _host) {
        tagStatus = "";
        errorMessage = "";
        NodeList nodeHDList = _document.getElementsByTagName("HostData");
        XmlReader xr = new XmlReader();
        if (nodeHDList.getLength() == 1) {
            Element nodeHD = (Element) nodeHDList.item(0);
            if (xr.getValue(nodeHD, "HD_stato").equals("0")) {
                NodeList nodeAppDataList = _document.getElementsByTagName("ApplicationData");
                if (nodeAppDataList.getLength() == 1) {
                    Element nodeAppData = (Element) nodeAppDataList.item(0);
                    if (!xr.getValue(nodeAppData, "AD_stato").equals("0")) {
                        tagStatus = xr.getValue(nodeAppData, "AD_descr");
                    }
                }
            } else {
                // Same layout as CardResponse, e.g. HD_stato "-12" gives "0012)".
                errorMessage = xr.getValue(nodeHD, "HD_descr") + "\n " + _host.getString(_host.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", _host.getApplicationContext().getPackageName())) + String.format("%4s", String.format("%4s", Integer.valueOf(Math.abs(Integer.parseInt(xr.getValue(nodeHD, "HD_stato"))))).replace(' ', '0')) + ")";
            }
        }
    }

    public String getTagStatus() {
        return tagStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
