/*
 * A Serializable record of a place: name, address, phone, description, main image, float
 * coordinates, a checked flag, and lists of tips, visitors and photo strings. The lists are stored
 * and returned as given, not copied, so changing a list that was passed in or handed back also
 * changes this Place. Tip and Visitor are inner, non-static classes. Each instance therefore holds
 * a reference to an enclosing Place and is created as place.new Tip(), and serializing one writes
 * that Place as well.
 */
package com.sellevex.rippll.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Place implements Serializable {

	private String id;
	private String name;
	private String address;
	private String phoneNumber;
	private String description;
	private String mainImage;
	/**
	 * Stored as float. Near 51 degrees, neighbouring float values are about 0.0000038 apart,
	 * roughly 0.4 m of latitude, so finer input is rounded to that step.
	 */
	private float latitude;
	private float longitude;
	private boolean checked;

	/**
	 * All three lists are null until their setters run, and the getters return them as they are,
	 * so callers must check for null before iterating.
	 */
	private List<Tip> tips;
	private List<Visitor> visitors;
	private List<String> photos;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMainImage() {
		return mainImage;
	}

	public void setMainImage(String mainImage) {
		this.mainImage = mainImage;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public List<Tip> getTips() {
		return tips;
	}

	public void setTips(List<Tip> tips) {
		this.tips = tips;
	}

	public List<Visitor> getVisitors() {
		return visitors;
	}

	public void setVisitors(List<Visitor> visitors) {
		this.visitors = visitors;
	}

	public List<String> getPhotos() {
		return photos;
	}

	public void setPhotos(List<String> photos) {
		this.photos = photos;
	}

	/* A tip left at the place by a user */
	public class Tip implements Serializable {

		private String tipUserName;
		private String tipUserImageUrl;
		private String tipText;
		private Date tipDate;

		public void setTipUserName(String tipUserName) {
			this.tipUserName = tipUserName;
		}

		public void setTipUserImageUrl(String tipUserImageUrl) {
			this.tipUserImageUrl = tipUserImageUrl;
		}

		public void setTipText(String tipText) {
			this.tipText = tipText;
		}

		public void setTipDate(Date tipDate) {
			this.tipDate = tipDate;
		}
	}

	/* A user who has checked in at the place */
	public class Visitor implements Serializable {

		private String visitorUserId;
		private String visitorUserImageUrl;

		public String getVisitorUserId() {
			return visitorUserId;
		}

		public void setVisitorUserId(String visitorUserId) {
			this.visitorUserId = visitorUserId;
		}

		public String getVisitorUserImageUrl() {
			return visitorUserImageUrl;
		}

		public void setVisitorUserImageUrl(String visitorUserImageUrl) {
			this.visitorUserImageUrl = visitorUserImageUrl;
		}
	}

}
