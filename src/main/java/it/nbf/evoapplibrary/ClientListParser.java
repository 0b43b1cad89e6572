/*
 * Turns a DOM reply into card rows only when exactly one HostData has HD_stato "0" and exactly one
 * ApplicationData has AD_stato "0"; any other status fills one of the two error strings instead.
 * The block counters read from ApplicationData feed getNextBlock and getBlockSize. All the work
 * happens in the constructor, so the getters only report what it left.
 */
package it.nbf.evoapplibrary;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads one block of the CLILIST reply (client search): every client of AD_ArrayOf_clilist becomes
 * a CardRow flagged "S" appended to the caller's list, followed by a "load more" row flagged "N"
 * while blocks remain. Errors are "" when the reply is accepted.
 */
public class ClientListParser {
    /**
     * All of these are 0 until a good reply is read. nextBlock starts at 1, which is what
     * getNextBlock returns when the counters were not read.
     */
    private Integer blockTotal, blockIndex, recordsPerBlock, nextBlock;

    /**
     * hostError is filled when HD_stato is not "0", and errorDescription when AD_stato is not "0";
     * at most one of them is set.
     */
    private String hostError, errorDescription;

    private List<CardRow> clients;

    /**
     * Rows are appended to the caller's list, which getClients returns, so a list reused across
     * blocks keeps the rows of earlier blocks.
     */
    public ClientListParser(Document _document, BaseActivity _host, List<CardRow> _clientList) {
        hostError = "";
        errorDescription = "";
        blockTotal = 0;
        blockIndex = 0;
        recordsPerBlock = 0;
        nextBlock = 1;
        clients = _clientList;
        NodeList nodeHDList = _document.getElementsByTagName("HostData");
        XmlReader xr = new XmlReader();
        // If HostData or ApplicationData is missing or repeated, both errors stay "" and no row is
        // added.
        if (nodeHDList.getLength() == 1) {
            Element nodeHD = (Element) nodeHDList.item(0);
            if (xr.getValue(nodeHD, "HD_stato").equals("0")) {
                NodeList nodeAppDataList = _document.getElementsByTagName("ApplicationData");
                if (nodeAppDataList.getLength() == 1) {
                    Element nodeAppData = (Element) nodeAppDataList.item(0);
                    if (xr.getValue(nodeAppData, "AD_stato").equals("0")) {
                        // Non-numeric counters make Integer.parseInt throw NumberFormatException
                        // out of the constructor before any row is added.
                        blockTotal = Integer.parseInt(xr.getValue(nodeAppData, "AD_numblocchitot"));
                        blockIndex = Integer.parseInt(xr.getValue(nodeAppData, "AD_numblocco"));
                        recordsPerBlock = Integer.parseInt(xr.getValue(nodeAppData, "AD_numrecordblocco"));
                        // For example, AD_numblocco 2 of AD_numblocchitot 5 gives nextBlock 3 and
                        // a load-more row, while block 5 of 5 gives nextBlock 6 and no such row.
                        nextBlock = blockIndex + 1;
                        NodeList nodeCLList = nodeAppData.getElementsByTagName("AD_ArrayOf_clilist");
                        if (nodeCLList.getLength() == 1) {
                            // Only the direct element children of the single AD_ArrayOf_clilist
                            // are read; text and whitespace nodes between them are skipped.
                            for (Node node = nodeCLList.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                                if (node.getNodeType() == Node.ELEMENT_NODE) {
                                    Element nodeCL = (Element) node;
                                    // The three text lines come as "size|bold|text|colour" specs;
                                    // param07 is the client's card.
                                    CardRow row = new CardRow(xr.getValue(nodeCL, "AD_sezcodice"), xr.getValue(nodeCL, "AD_seztitolo"), xr.getValue(nodeCL, "AD_codice"),
                                            xr.getValue(nodeCL, "AD_titolo"), xr.getValue(nodeCL, "AD_valore"), xr.getValue(nodeCL, "AD_param01"), xr.getValue(nodeCL, "AD_param02"),
                                            xr.getValue(nodeCL, "AD_param03"), xr.getValue(nodeCL, "AD_param04"), xr.getValue(nodeCL, "AD_param05"), xr.getValue(nodeCL, "AD_param06"),
                                            xr.getValue(nodeCL, "AD_unita"), xr.getValue(nodeCL, "AD_param07"), xr.getValue(nodeCL, "AD_param08"), xr.getValue(nodeCL, "AD_param09"),
                                            xr.getValue(nodeCL, "AD_param10"), xr.getValue(nodeCL, "AD_rigaparam01"), xr.getValue(nodeCL, "AD_etichetta"),
                                            xr.getValue(nodeCL, "AD_rigaparam02"), xr.getValue(nodeCL, "AD_hint"), xr.getValue(nodeCL, "AD_rigaparam03"), "S", _host);
                                    row.parseFlags();
                                    _clientList.add(row);
                                }
                            }
                        }
                        // Altri blocchi da caricare: riga "load more" in fondo alla lista
                        if (blockIndex < blockTotal) {
                            // The load-more row is added even when the array is missing, and every
                            // text in it is empty except the flag "N".
                            _clientList.add(new CardRow("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "N", _host));
                        }
                    } else {
                        errorDescription = xr.getValue(nodeAppData, "AD_descr");
                    }
                }
            } else {
                // Host description, newline, the lbl_errhd label, then the absolute status
                // zero-padded to four digits and a closing parenthesis, as in CardResponse.
                hostError = xr.getValue(nodeHD, "HD_descr") + "\n " + _host.getString(_host.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", _host.getApplicationContext().getPackageName())) + String.format("%4s", String.format("%4s", Integer.valueOf(Math.abs(Integer.parseInt(xr.getValue(nodeHD, "HD_stato"))))).replace(' ', '0')) + ")";
            }
        }
    }

    public String getHostError() {
        return hostError;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public List<CardRow> getClients() {
        return clients;
    }

    public Integer getNextBlock() {
        return nextBlock;
    }

    /**
     * Records per block as the reply states them, or 0 when they were not read.
     */
    public Integer getBlockSize() {
        return recordsPerBlock;
    }
}
