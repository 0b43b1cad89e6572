/*
 * Reads a movement reply document into string fields. It makes the same HostData and
 * ApplicationData status checks as the card reply, then copies amounts, balances and the message.
 * It also saves the terminal limit values to the default SharedPreferences, with a display form of
 * the limit that depends on the stored pref_servtipo. Getters only return what the constructor
 * left, and every field starts as "", so a rejected reply yields empty values.
 */
package it.nbf.evoapplibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MovementResponse {
    private String errorMessage, description, pointsLimit, pointsLimitNumber, limitPointsDisplay,
            extraInfo, amount, loadAmount, unloadAmount, amountDue, message, bonusDisplay,
            balanceRemaining, previousBalanceRemaining, balance, previousBalance, limitSummary;

    private SharedPreferences preferences;

    /**
     * Exactly one HostData element is needed; any other count leaves all fields empty and sets no
     * error message. A non-numeric HD_stato makes Integer.parseInt throw out of the constructor.
     */
    public MovementResponse(Document _document, BaseActivity _host) {
        errorMessage = "";
        description = "";
        pointsLimit = "";
        pointsLimitNumber = "";
        limitPointsDisplay = "";
        extraInfo = "";
        amount = "";
        loadAmount = "";
        unloadAmount = "";
        amountDue = "";
        message = "";
        bonusDisplay = "";
        balanceRemaining = "";
        previousBalanceRemaining = "";
        balance = "";
        previousBalance = "";
        limitSummary = "";

        preferences = PreferenceManager.getDefaultSharedPreferences(_host);
        NodeList nodeHDList = _document.getElementsByTagName("HostData");
        XmlReader xr = new XmlReader();
        if (nodeHDList.getLength() == 1) {
            Element nodeHD = (Element) nodeHDList.item(0);
            if (xr.getValue(nodeHD, "HD_stato").equals("0")) {
                NodeList nodeAppDataList = _document.getElementsByTagName("ApplicationData");
                xr = new XmlReader();
                if (nodeAppDataList.getLength() == 1) {
                    Element nodeAppData = (Element) nodeAppDataList.item(0);
                    // A non-zero AD_stato keeps only AD_descr as description.
                    if (xr.getValue(nodeAppData, "AD_stato").equals("0")) {
                        amount = xr.getValue(nodeAppData, "AD_MOV_importo");
                        message = xr.getValue(nodeAppData, "AD_MOV_messaggio");
                        balance = xr.getValue(nodeAppData, "AD_MOV_saldop");
                        previousBalance = xr.getValue(nodeAppData, "AD_MOV_precsaldop");
                        balanceRemaining = xr.getValue(nodeAppData, "AD_MOV_saldor");
                        previousBalanceRemaining = xr.getValue(nodeAppData, "AD_MOV_precsaldor");
                        bonusDisplay = xr.getValue(nodeAppData, "AD_MOV_mostrapremio");
                        pointsLimit = xr.getValue(nodeAppData, "AD_TERM_limitepunti");
                        pointsLimitNumber = xr.getValue(nodeAppData, "AD_TERM_limitepuntinum");

                        try {
                            SharedPreferences.Editor preferenceEditor = preferences.edit();
                            preferenceEditor.putString("pref_termlimitepunti", xr.getValue(nodeAppData, "AD_TERM_limitepunti"));
                            preferenceEditor.putString("pref_termlimitepuntinum", xr.getValue(nodeAppData, "AD_TERM_limitepuntinum"));
                            // pref_limite gets the same AD_TERM_limitepunti value as
                            // pref_termlimitepunti.
                            preferenceEditor.putString("pref_limite", xr.getValue(nodeAppData, "AD_TERM_limitepunti"));
                            // Starts as the raw number and stays that way for other pref_servtipo
                            // values, including the "" default when none is stored, or when
                            // parsing fails, since the empty catch leaves it unchanged.
                            String limitToDisplay = xr.getValue(nodeAppData, "AD_TERM_limitepuntinum");
                            try {
                                if (preferences.getString("pref_servtipo", "").equals("P") || preferences.getString("pref_servtipo", "").equals("B") || preferences.getString("pref_servtipo", "").equals("E")) {
                                    // The limit arrives in hundredths: show it with two decimals and a comma separator
                                    Double limitValue = Double.parseDouble(xr.getValue(nodeAppData, "AD_TERM_limitepuntinum").replace(",", ".")) / 100;
                                    // Example: "1250" becomes 12.5, is formatted as "12.50" and
                                    // stored as "12,50".
                                    DecimalFormat twoDecimals = new DecimalFormat("0.00");
                                    limitToDisplay = twoDecimals.format(limitValue).toString().replace(".", ",");
                                }
                            }catch (Exception ex) {

                            }
                            // Written even when the conversion above failed.
                            preferenceEditor.putString("pref_limiteval", limitToDisplay);
                            preferenceEditor.putString("pref_limitesottoscorta", xr.getValue(nodeAppData, "AD_TERM_sottoscorta"));
                            preferenceEditor.putString("pref_limitedescr", xr.getValue(nodeAppData, "AD_TERM_sottoscortamsg"));
                            // The edits are saved only if nothing earlier in this try block threw.
                            preferenceEditor.commit();

                            // Inside the try, so an earlier exception in this block leaves
                            // loadAmount and unloadAmount as "" and skips the commit. amountDue
                            // below is read either way.
                            loadAmount = xr.getValue(nodeAppData, "AD_MOV_importocarico");
                            unloadAmount = xr.getValue(nodeAppData, "AD_MOV_importoscarico");
                        }catch (Exception ex) {

                        }
                        amountDue = xr.getValue(nodeAppData, "AD_MOV_importodapagare");
                    }else {
                        description = xr.getValue(nodeAppData, "AD_descr");
                    }
                }
            }else {
                // HD_stato is shown as its absolute value, zero-padded to four digits: "-7" ends
                // the message with "0007)" after HD_descr, a newline and the lbl_errhd string
                // resource.
                errorMessage = xr.getValue(nodeHD, "HD_descr") + "\n " + _host.getString(_host.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", _host.getApplicationContext().getPackageName())) + String.format("%4s", String.format("%4s", Integer.valueOf(Math.abs(Integer.parseInt(xr.getValue(nodeHD, "HD_stato"))))).replace(' ', '0')) + ")";
            }
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDescription() {
        return description;
    }

    public String getAmount() { return amount; }

    public String getMessage() { return message; }

    public String getBalance() { return balance; }

    public String getBalanceRemaining() { return balanceRemaining; }

    public String getPreviousBalance() { return previousBalance; }

    public String getPreviousBalanceRemaining() { return previousBalanceRemaining; }

    public String getBonusDisplay() { return bonusDisplay; }

    public String getPointsLimit() { return pointsLimit; }

    public String getPointsLimitNumber() { return pointsLimitNumber; }

    public String getAmountDue() { return amountDue; }
}
