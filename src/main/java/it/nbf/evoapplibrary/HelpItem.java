/*
 * Plain holder of one image address, set at construction and only read afterwards.
 */
package it.nbf.evoapplibrary;

/**
 * One page of the login help that the HELPLIST reply lists: the address of its image.
 */
public class HelpItem {
	private String imageUrl;

	public HelpItem(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
