/*
 * A plain Serializable record of one message: who sent it (id, name, thumbnail URL), the
 * recipient's user id, the text, when it was sent, an optional image, an icon name and URL, and a
 * new-messages flag. Every field is set and read through plain accessors with no checks, so any
 * object field stays null until its setter runs.
 */
package com.sellevex.rippll.model;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {

	private String id;
	private String senderId;
	private String senderName;
	private String senderThumbnailUrl;
	private String recipientUserId;
	private String text;
	/**
	 * The getter returns this same mutable Date, so a caller that changes the returned object also
	 * changes the send time held here.
	 */
	private Date dateSent;
	private String imageUrl;
	/**
	 * Being a primitive, this reads false until setHasNewMessages(true) is called, unlike the
	 * object fields, which start as null.
	 */
	private boolean hasNewMessages;
	private String iconName;
	private String iconUrl;

	public void setId(String id) {
		this.id = id;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderThumbnailUrl() {
		return senderThumbnailUrl;
	}

	public void setSenderThumbnailUrl(String senderThumbnailUrl) {
		this.senderThumbnailUrl = senderThumbnailUrl;
	}

	public String getRecipientUserId() {
		return recipientUserId;
	}

	public void setRecipientUserId(String recipientUserId) {
		this.recipientUserId = recipientUserId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getDateSent() {
		return dateSent;
	}

	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isHasNewMessages() {
		return hasNewMessages;
	}

	public void setHasNewMessages(boolean hasNewMessages) {
		this.hasNewMessages = hasNewMessages;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

}
