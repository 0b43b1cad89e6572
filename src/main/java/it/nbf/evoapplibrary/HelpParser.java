/*
 * Walks a HELPLIST reply after the usual HostData and ApplicationData status checks. For each help
 * entry it downloads the image to app-private storage, then records the address and adds the
 * entry. Each download runs on its own thread, which the constructor joins, so the constructor
 * returns only after every image has been fetched, one after another.
 */
package it.nbf.evoapplibrary;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lettura della risposta HELPLIST: errore, messaggio e pagine dell'aiuto al login. L'immagine di
 * ogni pagina viene scaricata in un file privato che porta il nome dell'ultimo tratto del suo
 * indirizzo, come HelpLoginActivity lo apre.
 */
public class HelpParser {

	private String errorDescription = "";
	private String message = "";
	/**
	 * This is the caller's list. Entries are appended in reply order, so getItems returns the same
	 * list with its earlier contents kept.
	 */
	private List<HelpItem> items;

	public HelpParser(Document doc, final BaseActivity activityContext, List<HelpItem> helpItems) {
		items = helpItems;
		XmlReader nodeReader = new XmlReader();
		NodeList nodeList = doc.getElementsByTagName("HostData");

		if (nodeList.getLength() == 1) {
			Element element = (Element) nodeList.item(0);
			// Same rules as the other replies: HD_stato and AD_stato must be "0".
			if (nodeReader.getValue(element, "HD_stato").equals("0")) {
				nodeList = doc.getElementsByTagName("ApplicationData");
				if (nodeList.getLength() == 1) {
					element = (Element) nodeList.item(0);
					if (nodeReader.getValue(element, "AD_stato").equals("0")) {
						message = nodeReader.getValue(element, "AD_messaggio01");
						nodeList = element.getElementsByTagName("AD_ArrayOf_helplist");
						// Unlike the other parsers, any positive count is accepted, and only the
						// first AD_ArrayOf_helplist is read.
						if (nodeList.getLength() > 0) {
							for (Node n = nodeList.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
								if (n.getNodeType() == Node.ELEMENT_NODE) {
									final String url = nodeReader.getValue((Element) n, "AD_immagine");
									// For example, "a/b/page1.png" gives "page1.png". With no '/'
									// the whole address is used, and two addresses that end alike
									// share one file.
									final String fileName = url.substring(url.lastIndexOf('/') + 1);
									// The reply is read on the UI thread, so the image is fetched
									// by a worker thread that is waited for.
									Thread download = new Thread() {
										@Override
										public void run() {
											try (InputStream in = new URL(url).openStream();
												 FileOutputStream out = activityContext.openFileOutput(fileName, 0)) {
												byte[] chunk = new byte[8192];
												int read;
												while ((read = in.read(chunk)) != -1) {
													out.write(chunk, 0, read);
												}
											} catch (Exception e) {
											}
										}
									};
									download.start();
									try {
										// Waiting here makes sure the file is written before the
										// preference and the item are recorded.
										download.join();
									} catch (InterruptedException e) {
									}
									activityContext.saveFileUrlPref(url, fileName, fileName);
									items.add(new HelpItem(url));
								}
							}
						}
					} else {
						errorDescription = nodeReader.getValue(element, "AD_descr");
					}
				}
			} else {
				errorDescription = nodeReader.getValue(element, "HD_descr") + "\n " + activityContext.getString(R.string.lbl_errhd)
						+ String.format("%4s", Math.abs(Integer.parseInt(nodeReader.getValue(element, "HD_stato")))).replace(' ', '0') + ")";
			}
		}
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getMessage() {
		return message;
	}

	public List<HelpItem> getItems() {
		return items;
	}
}
