/*
 * Reads a single coupon straight from the ApplicationData element, not from a list. It first makes
 * the usual checks: exactly one HostData with HD_stato "0" and exactly one ApplicationData with
 * AD_stato "0". All the work happens in the constructor.
 */
package it.nbf.evoapplibrary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a COUPONGET reply into a CouponInfo. getServiceError holds the host error and
 * getParamError the application refusal; both are "" when the coupon was read.
 */
public class CouponParser {
    private String serviceError, paramError;

    /**
     * Starts as a coupon whose fields are all "", so getCoupon never returns null, even when the
     * reply is refused or malformed.
     */
    private CouponInfo coupon;

    public CouponParser(Document _document, BaseActivity _host) {
        serviceError = "";
        paramError = "";
        coupon = new CouponInfo("", "", "", "", "", "", "", "", "", "", "");
        NodeList nodeHDList = _document.getElementsByTagName("HostData");
        XmlReader xr = new XmlReader();
        // If HostData or ApplicationData is missing or repeated, both errors stay "" and the
        // coupon stays empty, so a caller sees no error and no data.
        if (nodeHDList.getLength() == 1) {
            Element nodeHD = (Element) nodeHDList.item(0);
            if (xr.getValue(nodeHD, "HD_stato").equals("0")) {
                NodeList nodeAppDataList = _document.getElementsByTagName("ApplicationData");
                if (nodeAppDataList.getLength() == 1) {
                    Element nodeAppData = (Element) nodeAppDataList.item(0);
                    if (xr.getValue(nodeAppData, "AD_stato").equals("0")) {
                        // Arguments follow CouponInfo's order: title, subtitle, expiry, full
                        // price, coupon price, percentage, advertising and type, then description,
                        // usage mode and conditions.
                        coupon = new CouponInfo(xr.getValue(nodeAppData, "AD_CPN_titolo"), xr.getValue(nodeAppData, "AD_CPN_sottotitolo"),
                                xr.getValue(nodeAppData, "AD_CPN_validoal"), xr.getValue(nodeAppData, "AD_CPN_prezzointero"),
                                xr.getValue(nodeAppData, "AD_CPN_prezzocoupon"), xr.getValue(nodeAppData, "AD_CPN_percsconto"),
                                xr.getValue(nodeAppData, "AD_CPN_pubblicita"), xr.getValue(nodeAppData, "AD_CPN_tipo"),
                                xr.getValue(nodeAppData, "AD_CPN_descr"), xr.getValue(nodeAppData, "AD_CPN_modalita"),
                                xr.getValue(nodeAppData, "AD_CPN_condizioni"));
                    } else {
                        // On refusal the coupon keeps its all-empty fields.
                        paramError = xr.getValue(nodeAppData, "AD_descr");
                    }
                }
            } else {
                // Same layout as CardResponse, e.g. HD_stato "-12" gives "0012)".
                serviceError = xr.getValue(nodeHD, "HD_descr") + "\n " + _host.getString(_host.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", _host.getApplicationContext().getPackageName())) + String.format("%4s", String.format("%4s", Integer.valueOf(Math.abs(Integer.parseInt(xr.getValue(nodeHD, "HD_stato"))))).replace(' ', '0')) + ")";
            }
        }
    }

    public String getServiceError() {
        return serviceError;
    }

    public String getParamError() {
        return paramError;
    }

    public CouponInfo getCoupon() {
        return coupon;
    }
}
