/*
 * Builds the data a screen needs from a server XML reply, or rebuilds it from a string produced
 * earlier. The XML constructor checks a HostData status and then an ApplicationData status. Only
 * when both are "0" does it read paging counts, header values and the list of card rows. A
 * non-zero host status fills errorMessage, and a non-zero application status fills description.
 * Each list item becomes a MenuEntry, with a header entry inserted at each change of section, and
 * each entry's toString text is appended to serialized with a |###| separator that the string
 * constructor splits on again.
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

/**
 * Classe che definisce le caratteristiche di un oggetto DataResponse costruito a partire da una risposta XML
 */

public class DataResponse {
    /**
     * Paging counters from ApplicationData; after a successful parse nextBlock is currentBlock
     * plus one, otherwise it stays 1.
     */
    private Integer totalRecords = 0;
    private Integer totalBlocks = 0;
    private Integer currentBlock = 0;
    private Integer recordsPerBlock = 0;
    private Integer nextBlock = 1;
    /**
     * Empty unless HD_stato is non-zero; it is then built from HD_descr, a localized label and the
     * padded status code.
     */
    private String errorMessage = "";
    /**
     * Set from AD_descr only when HD_stato is "0" but AD_stato is not.
     */
    private String description = "";
    private String barcode01 = "";
    private String code01 = "";
    private String fieldCode01 = "";
    private String title02 = "";
    private String code02 = "";
    private String fieldCode02 = "";
    private String code03 = "";
    private String fieldCode03 = "";
    private String title04 = "";
    private String fieldCode04 = "";
    private String title05 = "";
    private String fieldCode05 = "";
    private String title06 = "";
    private String fieldCode06 = "";
    private String title07 = "";
    private String fieldCode07 = "";
    private String unit07 = "";
    private String title08 = "";
    private String fieldCode08 = "";
    private String title09 = "";
    private String fieldCode09 = "";
    private String fieldCode10 = "";
    private String fieldCode11 = "";
    private String title12 = "";
    private String fieldCode12 = "";
    private String title13 = "";
    private String fieldCode13 = "";
    private String regFeedback = "";
    /**
     * Section code of the last accepted list item, compared with each new item to decide when a
     * section header entry is needed; starts empty.
     */
    private String lastSection = "";
    private String extraParam01 = "";
    /**
     * Left null unless the full success path runs, unlike the other text fields, which start as
     * empty strings.
     */
    private String message;
    private SharedPreferences preferences;
    private String unusedText = "";
    /**
     * Text returned by toString: either the string given to the text constructor, or the entries
     * built from XML joined by |###|.
     */
    private String serialized = "";
    private List<MenuEntry> entries;
    private MenuEntry currentEntry;

    // Costruttore a partire da una stringa (il testo serializzato deve aderire al formato previsto)
    public DataResponse(String serialData) {
        // Here serialized is kept as given and preferences stays null, so only entries and
        // toString carry data, and every count and header field keeps its initial value.
        this.serialized = serialData;
        entries = new LinkedList<MenuEntry>();

        // split takes a regular expression, so the pipes are escaped; an empty input still yields
        // one element and therefore one entry.
        String[] values = serialData.split("\\|###\\|");
        for (int i=0; i<values.length; i++) {
            entries.add(new MenuEntry(values[i]));
        }
    }

    // Costruttore a partire dai dati letti dall'XML
    public DataResponse(Document doc, BaseActivity context) {
        entries = new LinkedList<MenuEntry>();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        NodeList nodes = doc.getElementsByTagName("HostData");
        XmlReader hostReader = new XmlReader();

        // Prende in analisi il tag <HostData> (può essercene uno e uno solo)
        if (nodes.getLength() == 1) {
            Element element = (Element) nodes.item(0);
            if (hostReader.getValue(element, "HD_stato").equals("0")) {
                NodeList dataNodes = doc.getElementsByTagName("ApplicationData");
                XmlReader appReader = new XmlReader();
                if (dataNodes.getLength() == 1) {
                    Element elemD = (Element) dataNodes.item(0);
                    if (appReader.getValue(elemD, "AD_stato").equals("0")) {
                        // parseInt throws NumberFormatException out of the constructor if any of
                        // these four values is not an integer.
                        totalRecords = Integer.parseInt(appReader.getValue(elemD, "AD_numrecordtot"));
                        totalBlocks = Integer.parseInt(appReader.getValue(elemD, "AD_numblocchitot"));
                        currentBlock = Integer.parseInt(appReader.getValue(elemD, "AD_numblocco"));
                        recordsPerBlock = Integer.parseInt(appReader.getValue(elemD, "AD_numrecordblocco"));
                        nextBlock = currentBlock + 1;
                        barcode01 = appReader.getValue(elemD, "AD_bc01");
                        code01 = appReader.getValue(elemD, "AD_c01");
                        fieldCode01 = appReader.getValue(elemD, "AD_fc01");
                        title02 = appReader.getValue(elemD, "AD_t02");
                        code02 = appReader.getValue(elemD, "AD_c02");
                        fieldCode02 = appReader.getValue(elemD, "AD_fc02");
                        code03 = appReader.getValue(elemD, "AD_c03");
                        fieldCode03 = appReader.getValue(elemD, "AD_fc03");
                        title04 = appReader.getValue(elemD, "AD_t04");
                        fieldCode04 = appReader.getValue(elemD, "AD_fc04");
                        title05 = appReader.getValue(elemD, "AD_t05");
                        fieldCode05 = appReader.getValue(elemD, "AD_fc05");
                        title06 = appReader.getValue(elemD, "AD_t06");
                        fieldCode06 = appReader.getValue(elemD, "AD_fc06");
                        title07 = appReader.getValue(elemD, "AD_t07");
                        fieldCode07 = appReader.getValue(elemD, "AD_fc07");
                        unit07 = appReader.getValue(elemD, "AD_u07");
                        title08 = appReader.getValue(elemD, "AD_t08");
                        fieldCode08 = appReader.getValue(elemD, "AD_fc08");
                        title09 = appReader.getValue(elemD, "AD_t09");
                        fieldCode09 = appReader.getValue(elemD, "AD_fc09");
                        fieldCode10 = appReader.getValue(elemD, "AD_fc10");
                        fieldCode11 = appReader.getValue(elemD, "AD_fc11");
                        title12 = appReader.getValue(elemD, "AD_t12");
                        fieldCode12 = appReader.getValue(elemD, "AD_fc12");
                        title13 = appReader.getValue(elemD, "AD_t13");
                        fieldCode13 = appReader.getValue(elemD, "AD_fc13");
                        regFeedback = appReader.getValue(elemD, "AD_regfb");
                        extraParam01 = appReader.getValue(elemD, "AD_PARAM_extra01");
                        message = appReader.getValue(elemD, "AD_messaggio01");
                        // Only the first AD_ArrayOf_cardanaglist element is read, and only its
                        // direct element children are treated as list items.
                        NodeList nodeList = elemD.getElementsByTagName("AD_ArrayOf_cardanaglist");
                        if (nodeList.getLength() > 0) {
                            if (nodeList.item(0).hasChildNodes()) {
                                for (
                                        Node node = nodeList.item(0).getFirstChild();
                                        node != null;
                                        node = node.getNextSibling()
                                ) {
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        Element elemL = (Element) node;
                                        // Items with an empty AD_codice are skipped entirely and
                                        // do not change lastSection.
                                        if (!appReader.getValue(elemL, "AD_codice").equals("")) {
                                            // All'inizio di una nuova sezione viene aggiunta la riga di intestazione
                                            if (!appReader.getValue(elemL, "AD_sezcodice").equals("")) {
                                                // Example: items in sections A, A, B give header A,
                                                // row, row, header B, row. lastSection is
                                                // overwritten by every accepted row, so an item with
                                                // an empty section code resets it, and a later item
                                                // of section A gets a new header.
                                                if (!lastSection.equals(appReader.getValue(elemL, "AD_sezcodice"))) {
                                                    // Header entries carry only the section code and
                                                    // title, with every other field empty and a final
                                                    // "S" instead of the "N" used for rows.
                                                    currentEntry = new MenuEntry(
                                                            appReader.getValue(elemL, "AD_sezcodice"),
                                                            appReader.getValue(elemL, "AD_seztitolo"),
                                                            "",
                                                            "",
                                                            "",
                                                            "", "", "", "", "", "", "", "", "", "",
                                                            "S"
                                                    );
                                                    entries.add(currentEntry);
                                                    serialized += currentEntry.toString() + "|###|";
                                                }
                                            }
                                            currentEntry = new MenuEntry(
                                                    appReader.getValue(elemL, "AD_sezcodice"),
                                                    appReader.getValue(elemL, "AD_seztitolo"),
                                                    appReader.getValue(elemL, "AD_codice"),
                                                    appReader.getValue(elemL, "AD_titolo"),
                                                    appReader.getValue(elemL, "AD_valore"),
                                                    appReader.getValue(elemL, "AD_param01"),
                                                    appReader.getValue(elemL, "AD_param02"),
                                                    appReader.getValue(elemL, "AD_param03"),
                                                    appReader.getValue(elemL, "AD_param04"),
                                                    appReader.getValue(elemL, "AD_param05"),
                                                    appReader.getValue(elemL, "AD_param06"),
                                                    appReader.getValue(elemL, "AD_param07"),
                                                    appReader.getValue(elemL, "AD_param08"),
                                                    appReader.getValue(elemL, "AD_param09"),
                                                    appReader.getValue(elemL, "AD_param10"),
                                                    "N"
                                            );
                                            entries.add(currentEntry);
                                            serialized += currentEntry.toString() + "|###|";
                                            lastSection = appReader.getValue(elemL, "AD_sezcodice");
                                        }
                                    }
                                }
                                // Rimuove il separatore finale
                                if (serialized.length() > 4) {
                                    // Five characters is the length of |###|, so "a|###|b|###|"
                                    // becomes "a|###|b"; the length check keeps an empty string
                                    // untouched.
                                    serialized = serialized.substring(0, serialized.length() - 5);
                                }
                            }
                        }
                    } else {
                        description = appReader.getValue(elemD, "AD_descr");
                    }
                }
            } else {
                // The HD_stato value is made positive and zero-padded to four digits after the
                // localized lbl_errhd text, then closed with ")"; for example a status of -12
                // gives "0012)". The resource is looked up by name in the application package when
                // the error occurs.
                errorMessage = hostReader.getValue(element, "HD_descr") + "\n "
                        + context.getString(
                        context.getApplicationContext().getResources().getIdentifier(
                                "lbl_errhd", "string",
                                context.getApplicationContext().getPackageName()
                        )
                )
                        + String.format("%4s", String.format("%4s",
                        Math.abs(Integer.parseInt(hostReader.getValue(element, "HD_stato"))))
                        .replace(' ', '0')) + ")";
            }
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public List<MenuEntry> getEntries() {
        return entries;
    }

    // Metodo per ottenere l'idcard tra le opzioni del menu
    public String getIdCard() {
        String idCard = "";
        for (int i=0; i<entries.size(); i++) {
            // Returns the value of the first entry whose code contains IDCARD anywhere, or an
            // empty string when no entry does.
            if (entries.get(i).getCode().contains("IDCARD")) {
                idCard = entries.get(i).getValue();
                break;
            }
        }
        return idCard;
    }

    public String toString() {
        return serialized;
    }
}
