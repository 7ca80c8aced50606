/*
 * A Serializable record of an offer: id, title, company, image URL, link, and a distance kept as
 * ready-made text rather than a number. It declares only setters, each storing its argument
 * unchanged.
 */
package com.sellevex.rippll.model;

import java.io.Serializable;

public class Offer implements Serializable {

	private String id;
	private String title;
	private String companyName;
	private String imageUrl;
	private String distanceString;
	private String offerLink;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setDistanceString(String distanceString) {
		this.distanceString = distanceString;
	}

	public void setOfferLink(String offerLink) {
		this.offerLink = offerLink;
	}

}
