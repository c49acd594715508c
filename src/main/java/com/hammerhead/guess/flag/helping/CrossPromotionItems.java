/*
 * Plain mutable holder for one cross-promoted game: its display name, the link it opens and its
 * promotional text, set field by field.
 */
package com.hammerhead.guess.flag.helping;

public class CrossPromotionItems {

	private String name, url, promoText;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPromoText() {
		return promoText;
	}

	public void setPromoText(String promoText) {
		this.promoText = promoText;
	}
}
