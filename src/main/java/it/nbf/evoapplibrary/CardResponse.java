/*
 * Builds a card view model from an XML reply document. The constructor checks the HostData and
 * ApplicationData elements, copies card and client fields, and saves the host's extra parameters
 * to the default SharedPreferences. It then calls parseParamSpecs on the three param configs it
 * has just read, and turns the operation list into rows added to a list the caller passes in.
 * sizeFor picks text sizes from host.isTablet(). The getter-backed strings start as "", so a
 * rejected reply leaves empty values rather than null.
 */
package it.nbf.evoapplibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CardResponse {
    private Boolean firstEnabled, secondEnabled, thirdEnabled;
    /**
     * nextBlock defaults to 1 and is otherwise blockIndex + 1; the block and record counts stay 0
     * unless ApplicationData reports AD_stato "0".
     */
    private Integer recordTotal, blockTotal,  blockIndex, recordsPerBlock, firstSize, secondSize, thirdSize, nextBlock;

    private String cardId, positiveBalance, balanceReserve, cardStatus, blacklistFlag, clientStatus,
            clientDescription, textLine01, textLine02, textLine03, param01Config, param02Config, param03Config, lastSectionCode,
            errorMessage, description, firstText, secondText, thirdText;

    /**
     * Starts as its own empty list, but once HostData reports "0" it becomes the caller's list, so
     * later changes on either side are seen by both.
     */
    private List<OperationRow> operations;

    private BaseActivity host;

    private SharedPreferences preferences;

    /**
     * _operationList is only appended to, never cleared. Only a single HostData element is
     * accepted; any other count leaves every field at its default with no error message. A
     * non-numeric HD_stato or block count makes Integer.parseInt throw out of the constructor.
     */
    public CardResponse(Document _document, BaseActivity _host, List<OperationRow> _operationList) {
        errorMessage = "";
        description = "";
        lastSectionCode = "";
        recordTotal = 0;
        blockTotal = 0;
        blockIndex = 0;
        recordsPerBlock = 0;
        nextBlock = 1;
        cardId = "";
        positiveBalance = "";
        balanceReserve = "";
        cardStatus = "";
        blacklistFlag = "";
        clientStatus = "";
        clientDescription = "";
        textLine01 = "";
        textLine02 = "";
        textLine03 = "";
        param01Config = "";
        param02Config = "";
        param03Config = "";
        operations = new LinkedList<OperationRow>();
        host = _host;
        // host must be non-null: it supplies these preferences and the tablet check used by
        // sizeFor.
        preferences = PreferenceManager.getDefaultSharedPreferences(host);
        NodeList nodeHDList = _document.getElementsByTagName("HostData");
        XmlReader xr = new XmlReader();
        if (nodeHDList.getLength() == 1) {
            Element nodeHD = (Element) nodeHDList.item(0);
            if (xr.getValue(nodeHD, "HD_stato").equals("0")) {
                NodeList nodeAppDataList = _document.getElementsByTagName("ApplicationData");
                xr = new XmlReader();
                if (nodeAppDataList.getLength() == 1) {
                    Element nodeAppData = (Element) nodeAppDataList.item(0);
                    // A non-zero AD_stato keeps only AD_descr as description and adds no rows,
                    // though operations still becomes the caller's list.
                    if (xr.getValue(nodeAppData, "AD_stato").equals("0")) {
                        recordTotal = Integer.parseInt(xr.getValue(nodeAppData, "AD_numrecordtot"));
                        blockTotal = Integer.parseInt(xr.getValue(nodeAppData, "AD_numblocchitot"));
                        blockIndex = Integer.parseInt(xr.getValue(nodeAppData, "AD_numblocco"));
                        recordsPerBlock = Integer.parseInt(xr.getValue(nodeAppData, "AD_numrecordblocco"));
                        // Example: AD_numblocco 2 gives nextBlock 3.
                        nextBlock = blockIndex + 1;
                        NodeList nodeOLList = nodeAppData.getElementsByTagName("AD_ArrayOf_opelist");
                        // Card and client fields are read only when the operation array exists and
                        // has children; otherwise they stay "" even though the block counts were
                        // set.
                        if ((nodeOLList.getLength() > 0) && (nodeOLList.item(0).hasChildNodes())) {
                            Node node = nodeOLList.item(0).getFirstChild();
                            cardId = xr.getValue(nodeAppData, "AD_CRD_idcard");
                            positiveBalance = xr.getValue(nodeAppData, "AD_CRD_saldop");
                            balanceReserve = xr.getValue(nodeAppData, "AD_CRD_saldor");
                            cardStatus = xr.getValue(nodeAppData, "AD_CRD_statocard");
                            clientStatus = xr.getValue(nodeAppData, "AD_CLI_statocli");
                            blacklistFlag = xr.getValue(nodeAppData, "AD_CRD_blacklist");
                            clientDescription = xr.getValue(nodeAppData, "AD_CLI_clientedescr");
                            textLine01 = xr.getValue(nodeAppData, "AD_CLI_rigatesto01");
                            textLine02 = xr.getValue(nodeAppData, "AD_CLI_rigatesto02");
                            textLine03 = xr.getValue(nodeAppData, "AD_CLI_rigatesto03");
                            param01Config = xr.getValue(nodeAppData, "AD_CLI_rigaparam01");
                            param02Config = xr.getValue(nodeAppData, "AD_CLI_rigaparam02");
                            param03Config = xr.getValue(nodeAppData, "AD_CLI_rigaparam03");

                            // Store the extra parameters sent by the host in the preferences
                            SharedPreferences.Editor preferenceEditor = preferences.edit();
                            try {
                                preferenceEditor.putString("pref_extranumparam", xr.getValue(nodeAppData, "AD_PARAM_num"));
                                // The count is parsed again on each pass. If AD_PARAM_num does not
                                // parse, the outer catch skips the loop, but the raw count string
                                // has already been put. Example: "2" writes pref_extraparam01 and
                                // pref_extraparam02.
                                for (int param = 0; param < Integer.parseInt(xr.getValue(nodeAppData, "AD_PARAM_num")) ; param ++) {
                                    try {
                                        // A failure on one extra parameter is swallowed so the
                                        // remaining ones are still written.
                                        preferenceEditor.putString("pref_extraparam" + String.format("%02d", (param + 1)), xr.getValue(nodeAppData, "AD_PARAM_extra" + String.format("%02d", (param + 1))));
                                    }catch (Exception ex) {

                                    }

                                }
                            }catch (Exception ex) {

                            }
                            // Runs whether or not the loop failed.
                            preferenceEditor.commit();

                            // Must come after the three param configs are assigned above, since it
                            // reads them.
                            parseParamSpecs();

                            // Walks the direct children of the first AD_ArrayOf_opelist by sibling
                            // links. Non-element nodes are skipped, and so are elements whose
                            // AD_SEZ_codice is empty.
                            do {
                                if (node.getNodeType() == Node.ELEMENT_NODE) {
                                    Element nodeOP = (Element) node;
                                    if (!xr.getValue(nodeOP, "AD_SEZ_codice").equals("")) {
                                        // A header row marked "S" is inserted whenever the code
                                        // differs from the previous kept element. lastSectionCode
                                        // starts as "", so the first kept element always gets one.
                                        // Example: codes A, A, B give rows S(A), N, N, S(B), N; a
                                        // code that comes back after another gets a new header.
                                        if (!lastSectionCode.equals(xr.getValue(nodeOP, "AD_SEZ_codice"))) {
                                            _operationList.add(new OperationRow(xr.getValue(nodeOP, "AD_SEZ_codice"), xr.getValue(nodeOP, "AD_SEZ_titolo"), "", "", "", "", "", "", "", "", "", "", "S"));
                                        }
                                        _operationList.add(new OperationRow(xr.getValue(nodeOP, "AD_SEZ_codice"), xr.getValue(nodeOP, "AD_SEZ_titolo"), xr.getValue(nodeOP, "AD_OPE_tipo"), xr.getValue(nodeOP, "AD_OPE_titolo"),
                                                xr.getValue(nodeOP, "AD_OPE_descr"), xr.getValue(nodeOP, "AD_OPE_stato"), xr.getValue(nodeOP, "AD_OPE_param01"), xr.getValue(nodeOP, "AD_OPE_param02"),
                                                xr.getValue(nodeOP, "AD_OPE_param03"), xr.getValue(nodeOP, "AD_OPE_param04"), xr.getValue(nodeOP, "AD_OPE_param05"), xr.getValue(nodeOP, "AD_OPE_messaggio"), "N"));
                                        lastSectionCode = xr.getValue(nodeOP, "AD_SEZ_codice");
                                    }
                                }
                            }while ((node = node.getNextSibling()) != null);
                        }
                    }else {
                        description = xr.getValue(nodeAppData, "AD_descr");
                    }
                }

                operations = _operationList;
            }else {
                // Example: HD_stato "-12" becomes 12, is padded to "  12" and then to "0012". The
                // message is HD_descr, a newline, the lbl_errhd string resource and "0012)".
                errorMessage = xr.getValue(nodeHD, "HD_descr") + "\n " + _host.getString(_host.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", _host.getApplicationContext().getPackageName())) + String.format("%4s", String.format("%4s", Integer.valueOf(Math.abs(Integer.parseInt(xr.getValue(nodeHD, "HD_stato"))))).replace(' ', '0')) + ")";
            }
        }
    }

    /**
     * "M" gives 15 and "L" gives 17 on a phone (30 and 34 on a tablet), while "S" and any other
     * value give 13 or 26. A null argument throws NullPointerException from equals.
     */
    public Integer sizeFor(String size) {
        if (size.equals("S"))
            return !host.isTablet() ? 13 : 26;
        else if (size.equals("M"))
            return host.isTablet() ? 30 : 15;
        else if (size.equals("L"))
            return host.isTablet() ? 34 : 17;
        else
            return !host.isTablet() ? 13 : 26;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDescription() {
        return description;
    }

    public List<OperationRow> getOperations() {
        return operations;
    }

    public String getCardId() {
        return cardId;
    }

    public String getPositiveBalance() {
        return positiveBalance;
    }

    public String getBalanceReserve() {
        return balanceReserve;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public String getBlacklist() {
        return blacklistFlag;
    }

    public String getClientStatus() {
        return clientStatus;
    }

    public String getTextLine01() {
        return textLine01;
    }

    public String getTextLine02() {
        return textLine02;
    }

    public String getTextLine03() { return textLine03; }

    /**
     * Each config is a "|"-separated string. Field 0 is the size letter, field 1 disables the
     * param only when it is exactly "N", field 2 is the text, and later fields are ignored.
     * Defaults are set first, so missing fields keep them: the first param defaults to enabled,
     * the other two to disabled.
     */
    public void parseParamSpecs() {
        firstSize = host.isTablet() ? 26 : 13;
        firstEnabled = true;
        firstText = "";

        secondSize = host.isTablet() ? 26 : 13;
        secondEnabled = false;
        secondText = "";

        thirdSize = host.isTablet() ? 26: 13;
        thirdEnabled = false;
        thirdText = "";

        try {
            // The -1 limit keeps trailing empty fields. Example on a phone: "L|N|Hello" gives size
            // 17, disabled, text "Hello"; "" splits to one empty field, which sets only the size,
            // to 13.
            String[] arr = param01Config.split("\\|", -1);
            for (int i = 0; i < arr.length; i++) {
                if (i == 0) {
                    try {
                        firstSize = sizeFor(arr[i]);
                    }catch (Exception ex) {
                        // Falls back to the default size if sizeFor throws, so the flag and text
                        // are still read.
                        firstSize = host.isTablet() ? 26 : 13;
                    }
                }

                else if (i == 1)
                    firstEnabled = !arr[i].equals("N");

                else if (i == 2)
                    firstText = arr[i];
            }
        }catch (Exception ex){
            // Any other exception resets all three values to their defaults, even if some fields
            // were already parsed.
            firstSize = host.isTablet() ? 26 : 13;
            firstEnabled = true;
            firstText = "";
        }

        try {
            String[] arr = param02Config.split("\\|", -1);
            for (int i = 0; i < arr.length; i++) {
                if (i == 0) {
                    try {
                        secondSize = sizeFor(arr[i]);
                    }catch (Exception ex) {
                        secondSize = host.isTablet() ? 26 : 13;
                    }
                }

                else if (i == 1)
                    secondEnabled = !arr[i].equals("N");

                else if (i == 2)
                    secondText = arr[i];
            }
        }catch (Exception ex){
            secondSize = host.isTablet() ? 26 : 13;
            secondEnabled = false;
            secondText = "";
        }

        try {
            String[] arr = param03Config.split("\\|", -1);
            for (int i = 0; i < arr.length; i++) {
                if (i == 0) {
                    try {
                        thirdSize = sizeFor(arr[i]);
                    }catch (Exception ex) {
                        thirdSize = host.isTablet() ? 26 : 13;
                    }
                }

                else if (i == 1)
                    thirdEnabled = !arr[i].equals("N");

                else if (i == 2)
                    thirdText = arr[i];
            }
        }catch (Exception ex){
            thirdSize = host.isTablet() ? 26 : 13;
            thirdEnabled = false;
            thirdText = "";
        }
    }
}
