/*
 * Holds a user's profile, account settings, activity counters and last check-in as plain fields,
 * each with one getter and one setter. It is Serializable so a whole Person can travel in an
 * Intent extra; the web view and place screens fetch one from the web service and pass it under
 * the "person" key. No setter validates or converts its input. An unset counter reads 0, an unset
 * flag reads false, and unset strings and dates read null.
 */
package com.sellevex.rippll.model;

import java.io.Serializable;
import java.util.Date;

public class Person implements Serializable {

	/**
	 * Stored as text, so ids are compared and passed around as strings rather than numbers.
	 */
	private String id;
	private String firstName;
	private String lastName;
	private String homeTown;
	private String homeCountry;
	/**
	 * Date of birth kept as raw text, separate from the age int below; nothing here keeps the two
	 * consistent.
	 */
	private String dob;
	private boolean pushAlertsOn;
	private boolean emailAlertsOn;
	private String email;
	private String password;
	private String mobile;

	private String gender;
	private String motto;
	private String aboutMe;
	/**
	 * A primitive, so 0 is both the default and a real value, and an unset age can't be told apart
	 * from zero.
	 */
	private int age;
	private String whichApp;

	private String lastCheckInText;
	/**
	 * The only field of type Date; like the Strings and primitives it is Serializable, which the
	 * class needs for every field.
	 */
	private Date lastCheckInDate;
	private String lastCheckInLocation;

	/**
	 * The counters are primitive ints that start at 0 and change only when a setter replaces them
	 * whole.
	 */
	private int friendsCount;
	private int placesCount;
	private int photosCount;
	private int eventsCount;
	private int friendRequestsCount;
	private int newMessageCount;

	/**
	 * Read through isFriend() and set through setFriend, following the bean naming for booleans;
	 * isVisibleFriend works the same way.
	 */
	private boolean isFriend;
	private boolean publicMode;
	private boolean isVisibleFriend;

	/**
	 * Package-private, unlike the other fields, so code in the model package can reach them
	 * without the getters; a float keeps about seven significant digits of a coordinate, e.g.
	 * 51.50735.
	 */
	float latitude;
	float longitude;

	private String thumbnailUrl;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getHomeTown() {
		return homeTown;
	}

	public void setHomeTown(String homeTown) {
		this.homeTown = homeTown;
	}

	public String getHomeCountry() {
		return homeCountry;
	}

	public void setHomeCountry(String homeCountry) {
		this.homeCountry = homeCountry;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public boolean isPushAlertsOn() {
		return pushAlertsOn;
	}

	public void setPushAlertsOn(boolean pushAlertsOn) {
		this.pushAlertsOn = pushAlertsOn;
	}

	public boolean isEmailAlertsOn() {
		return emailAlertsOn;
	}

	public void setEmailAlertsOn(boolean emailAlertsOn) {
		this.emailAlertsOn = emailAlertsOn;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public String getLastCheckInText() {
		return lastCheckInText;
	}

	public void setLastCheckInText(String lastCheckInText) {
		this.lastCheckInText = lastCheckInText;
	}

	public Date getLastCheckInDate() {
		return lastCheckInDate;
	}

	/**
	 * Stores the caller's Date object itself, so later changes to that object show through the
	 * getter.
	 */
	public void setLastCheckInDate(Date lastCheckInDate) {
		this.lastCheckInDate = lastCheckInDate;
	}

	public String getLastCheckInLocation() {
		return lastCheckInLocation;
	}

	public void setLastCheckInLocation(String lastCheckInLocation) {
		this.lastCheckInLocation = lastCheckInLocation;
	}

	public String getWhichApp() {
		return whichApp;
	}

	public void setWhichApp(String whichApp) {
		this.whichApp = whichApp;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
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

	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}

	public boolean isPublicMode() {
		return publicMode;
	}

	public void setPublicMode(boolean publicMode) {
		this.publicMode = publicMode;
	}

	public boolean isVisibleFriend() {
		return isVisibleFriend;
	}

	public void setVisibleFriend(boolean isVisibleFriend) {
		this.isVisibleFriend = isVisibleFriend;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public void setFriendsCount(int friendsCount) {
		this.friendsCount = friendsCount;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	public int getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}

	public int getPlacesCount() {
		return placesCount;
	}

	public void setPlacesCount(int placesCount) {
		this.placesCount = placesCount;
	}

	public int getFriendRequestsCount() {
		return friendRequestsCount;
	}

	public void setFriendRequestsCount(int friendRequestsCount) {
		this.friendRequestsCount = friendRequestsCount;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

}
