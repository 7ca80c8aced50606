/*
 * Turns an XML response into lists of Place, Person, Message and Offer objects using SAX
 * callbacks. startDocument creates the four result lists and a shared text buffer. startElement
 * opens a new record when it sees a place, user, visitor, tip, message or offer tag, and
 * characters collects element text into the buffer. endElement copies that text into a setter of
 * whichever record is open and, on the record's own closing tag, adds the record to its list. The
 * getters are meant to be read after parsing finishes, and they return null if startDocument has
 * not run.
 */
package com.sellevex.rippll.webservice;

import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.model.Offer;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {

	/**
	 * Result list for places; like the other three lists it is replaced in startDocument, so a
	 * second parse with the same handler starts from empty lists.
	 */
	private List<Place> places;
	private Place currentPlace;
	/**
	 * Child objects of the open place. They are not cleared after being added, so each keeps
	 * pointing at the last visitor or tip until the next start tag of that kind.
	 */
	private Place.Tip currentTip;
	private Place.Visitor currentVisitor;

	private List<Person> people;
	private Person currentPerson;
	
	private List<Message> messages;
	private Message currentMessage;
	
	private List<Offer> offers;
	private Offer currentOffer;

	/**
	 * Text of the element being read. characters appends to it and each record branch of
	 * endElement empties it after use, so a closing tag inside a record sees only text gathered
	 * since the last reset.
	 */
	private StringBuilder builder;

	/**
	 * Pattern for every date field: two-digit month and day, four-digit year, then 24-hour time
	 * with seconds. Text that does not fit makes parse throw, which the date branches catch and
	 * ignore, so the field is not set.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss");

	/**
	 * Returns the handler's own list, not a copy, as built by the last parse.
	 */
	public List<Place> getPlaces() {
		return places;
	}
	
	public List<Person> getPeople() {
		return people;
	}
	
	public List<Message> getMessages() {
            return messages;
    }
	
	public List<Offer> getOffers() {
            return offers;
    }
	
	/**
	 * SAX may deliver one element's text in several chunks, so each chunk is appended rather than
	 * assigned; startDocument must run first or the buffer is still null.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	/**
	 * One record branch runs per closing tag, picked by the first open record in this order:
	 * place, person, message, offer. Field tags are matched by local name ignoring case, so NAME
	 * and name both fill the name. A closing tag with no open record leaves the buffer untouched.
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (this.currentPlace != null) {
			if (localName.equalsIgnoreCase("id")) {
				currentPlace.setId(builder.toString());
			} else if (localName.equalsIgnoreCase("name")) {
				currentPlace.setName(builder.toString());
			} else if (localName.equalsIgnoreCase("address")) {
				currentPlace.setAddress(builder.toString());
			} else if (localName.equalsIgnoreCase("phoneNumber")) {
				currentPlace.setPhoneNumber(builder.toString());
			} else if (localName.equalsIgnoreCase("description")) {
				currentPlace.setDescription(builder.toString());
			} else if (localName.equalsIgnoreCase("mainImage")) {
				currentPlace.setMainImage(builder.toString());
			} else if (localName.equalsIgnoreCase("latitude")) {
				currentPlace.setLatitude(safeParseFloat(builder.toString()));
			} else if (localName.equalsIgnoreCase("longitude")) {
				currentPlace.setLongitude(safeParseFloat(builder.toString()));
			} else if (localName.equalsIgnoreCase("checked")) {
				// Flags are true only for the exact text 1; 0, true, yes or an empty element all
				// give false.
				currentPlace.setChecked("1".equals(builder.toString()));
			} else if (localName.equalsIgnoreCase("tipUserName")) {
				currentTip.setTipUserName(builder.toString());
			} else if (localName.equalsIgnoreCase("tipUserImageUrl")) {
				currentTip.setTipUserImageUrl(builder.toString());
			} else if (localName.equalsIgnoreCase("tipText")) {
				currentTip.setTipText(builder.toString());
			} else if (localName.equalsIgnoreCase("tipDate")) {
				// A tip date that fails to parse is dropped silently and the tip's date stays as
				// it was.
				try {
					currentTip.setTipDate(dateFormat.parse(builder.toString()));
				} catch (Exception ex) {
				}
			} else if (localName.equalsIgnoreCase("visitorUserId")
					&& currentVisitor != null) {
				// The null check on currentVisitor means visitor fields seen before any visitor
				// tag fall through the remaining tests, match nothing, and are discarded when the
				// buffer is cleared.
				currentVisitor.setVisitorUserId(builder.toString());
			} else if (localName.equalsIgnoreCase("visitorUserImageUrl")
					&& currentVisitor != null) {
				currentVisitor.setVisitorUserImageUrl(builder.toString());
			} else if (localName.equalsIgnoreCase("place")) {
				// The place is added and then released, so tags after its closing tag go to the
				// next open record type or are ignored.
				places.add(currentPlace);
				currentPlace = null;
			} else if (localName.equalsIgnoreCase("visitor")) {
				// Visitor, tip and photo lists are created on the first child, so a place without
				// any keeps null there rather than an empty list.
				if (currentPlace.getVisitors() == null) {
					currentPlace.setVisitors(new ArrayList<Place.Visitor>());
				}
				currentPlace.getVisitors().add(currentVisitor);
			} else if (localName.equalsIgnoreCase("tip")) {
				if (currentPlace.getTips() == null) {
					currentPlace.setTips(new ArrayList<Place.Tip>());
				}
				currentPlace.getTips().add(currentTip);
			} else if (localName.equalsIgnoreCase("photoUrl")) {
				if (currentPlace.getPhotos() == null) {
					currentPlace.setPhotos(new ArrayList<String>());
				}
				// Each photoUrl element adds one entry in document order; three photoUrl tags give
				// a list of three strings.
				currentPlace.getPhotos().add(builder.toString());
			}
			// Clearing here keeps one field's text from leaking into the next field of the same
			// record.
			builder.setLength(0);
		} else if (this.currentPerson != null) {
			// Person fields share names with place fields (id, latitude, longitude) but only land
			// here when no place is open.
			if (localName.equalsIgnoreCase("id")) {
				currentPerson.setId(builder.toString());
			} else if (localName.equalsIgnoreCase("firstName")) {
				currentPerson.setFirstName(builder.toString());
			} else if (localName.equalsIgnoreCase("lastName")) {
				currentPerson.setLastName(builder.toString());
			} else if (localName.equalsIgnoreCase("homeTown")) {
				currentPerson.setHomeTown(builder.toString());
			} else if (localName.equalsIgnoreCase("homeCountry")) {
				currentPerson.setHomeCountry(builder.toString());
			} else if (localName.equalsIgnoreCase("dob")) {
				// dob is kept as raw text, while age is parsed separately as a number.
				currentPerson.setDob(builder.toString());
			} else if (localName.equalsIgnoreCase("pushAlertsOn")) {
				currentPerson.setPushAlertsOn("1".equals(builder.toString()));
			} else if (localName.equalsIgnoreCase("emailAlertsOn")) {
				currentPerson.setEmailAlertsOn("1".equals(builder.toString()));
			} else if (localName.equalsIgnoreCase("age")) {
				// Counts and age pass through safeParseInteger, so a missing or malformed number
				// becomes 0 rather than stopping the parse.
				currentPerson.setAge(safeParseInteger(builder.toString()));
			} else if (localName.equalsIgnoreCase("aboutMe")) {
				currentPerson.setAboutMe(builder.toString());
			} else if (localName.equalsIgnoreCase("motto")) {
				currentPerson.setMotto(builder.toString());
			} else if (localName.equalsIgnoreCase("lastCheckInText")) {
				currentPerson.setLastCheckInText(builder.toString());
			} else if (localName.equalsIgnoreCase("lastCheckInDate")) {
				try {
					currentPerson.setLastCheckInDate(dateFormat
							.parse(builder.toString()));
				} catch (Exception ex) {
					
				}
			} else if (localName.equalsIgnoreCase("lastCheckInLocation")) {
				currentPerson.setLastCheckInLocation(builder.toString());
			} else if (localName.equalsIgnoreCase("whichApp")) {
				currentPerson.setWhichApp(builder.toString());
			} else if (localName.equalsIgnoreCase("gender")) {
				currentPerson.setGender(builder.toString());
			} else if (localName.equalsIgnoreCase("latitude")) {
				currentPerson.setLatitude(safeParseFloat(builder.toString()));
			} else if (localName.equalsIgnoreCase("longitude")) {
				currentPerson.setLongitude(safeParseFloat(builder.toString()));
			} else if (localName.equalsIgnoreCase("isFriend")) {
				currentPerson.setFriend("1".equals(builder.toString()));
			} else if (localName.equalsIgnoreCase("publicMode")) {
				currentPerson.setPublicMode("1".equals(builder.toString()));
			} else if (localName.equalsIgnoreCase("isVisibleFriend")) {
				currentPerson.setVisibleFriend("1".equals(builder.toString()));
			} else if (localName.equalsIgnoreCase("email")) {
				currentPerson.setEmail(builder.toString());
			} else if (localName.equalsIgnoreCase("password")) {
				currentPerson.setPassword(builder.toString());
			} else if (localName.equalsIgnoreCase("mobile")) {
				currentPerson.setMobile(builder.toString());
			} else if (localName.equalsIgnoreCase("friendsCount")) {
				currentPerson.setFriendsCount(safeParseInteger(builder
						.toString()));
			} else if (localName.equalsIgnoreCase("photosCount")) {
				currentPerson.setPhotosCount(safeParseInteger(builder
						.toString()));
			} else if (localName.equalsIgnoreCase("eventsCount")) {
				currentPerson.setEventsCount(safeParseInteger(builder
						.toString()));
			} else if (localName.equalsIgnoreCase("placesCount")) {
				currentPerson.setPlacesCount(safeParseInteger(builder
						.toString()));
			} else if (localName.equalsIgnoreCase("friendRequestsCount")) {
				currentPerson.setFriendRequestsCount(safeParseInteger(builder
						.toString()));
			} else if (localName.equalsIgnoreCase("newMessageCount")) {
				currentPerson.setNewMessageCount(safeParseInteger(builder
						.toString()));
			} else if (localName.equalsIgnoreCase("thumbnailUrl")) {
				currentPerson.setThumbnailUrl(builder.toString());
			} else if (localName.equalsIgnoreCase("user")) {
				// A person is closed by the user tag, the same tag startElement opens it with.
				people.add(currentPerson);
				currentPerson = null;
			} 
			builder.setLength(0);
		} else if (this.currentMessage != null) {
                if (localName.equalsIgnoreCase("id")) {
                    currentMessage.setId(builder.toString());
                } else if (localName.equalsIgnoreCase("senderName")) {
                    currentMessage.setSenderName(builder.toString());
                } else if (localName.equalsIgnoreCase("senderId")) {
                    currentMessage.setSenderId(builder.toString());
                } else if (localName.equalsIgnoreCase("text")) {
                    currentMessage.setText(builder.toString());
                } else if (localName.equalsIgnoreCase("dateSent")) {
                    // As with tips, an unparseable sent date is ignored and the field is left as
                    // it was.
                    try {
                        currentMessage.setDateSent(dateFormat.parse(builder.toString()));
                    } catch (Exception ex) {
                    
                    }
                    
                } else if (localName.equalsIgnoreCase("senderThumbnailUrl")) {
                    currentMessage.setSenderThumbnailUrl(builder.toString());
                } else if (localName.equalsIgnoreCase("imageUrl")) {
                    currentMessage.setImageUrl(builder.toString());
                } else if (localName.equalsIgnoreCase("hasNewMessages")) {
                    currentMessage.setHasNewMessages("1".equals(builder.toString()));
                } else if (localName.equalsIgnoreCase("iconName")) {
                    currentMessage.setIconName(builder.toString());
                } else if (localName.equalsIgnoreCase("iconUrl")) {
                    currentMessage.setIconUrl(builder.toString());
                } else if (localName.equalsIgnoreCase("message")) {
                    messages.add(currentMessage);
                    currentMessage = null;
                } 
                builder.setLength(0);
                
            }  else if (this.currentOffer != null) {
                if (localName.equalsIgnoreCase("id")) {
                    currentOffer.setId(builder.toString());
                } else if (localName.equalsIgnoreCase("title")) {
                    currentOffer.setTitle(builder.toString());
                } else if (localName.equalsIgnoreCase("companyName")) {
                    currentOffer.setCompanyName(builder.toString());
                } else if (localName.equalsIgnoreCase("imageUrl")) {
                    // imageUrl also exists on messages; it reaches the offer only when no place,
                    // person or message is open.
                    currentOffer.setImageUrl(builder.toString());
                } else if (localName.equalsIgnoreCase("distanceString")) {
                    currentOffer.setDistanceString(builder.toString());
                } else if (localName.equalsIgnoreCase("offerLink")) {
                    currentOffer.setOfferLink(builder.toString());
                }  else if (localName.equalsIgnoreCase("offer")) {
                    // Adding the offer on its closing tag and nulling the field ends the record,
                    // so later offer fields need a new offer tag.
                    offers.add(currentOffer);
                    currentOffer = null;
                }
                builder.setLength(0);
            }
	}

	/**
	 * Returns 0 for null, empty or unparseable input. For example 42 gives 42, while 4.2, 12abc,
	 * 3000000000 and 7 with a leading space all give 0, because Integer.parseInt rejects decimals,
	 * letters, out-of-range values and surrounding spaces.
	 */
	public static int safeParseInteger(String s) {
		int val = 0;
		if (s != null && !"".equals(s)) {
			try {
				val = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
			}
		}
		return val;
	}
	
	/**
	 * Same fallback to 0 for floats: 51.5 gives 51.5f, abc gives 0. A stored 0 therefore cannot be
	 * told apart from a missing or bad coordinate.
	 */
	public static float safeParseFloat(String s) {
		float val = 0;
		if (s != null && !"".equals(s)) {
			try {
				val = Float.parseFloat(s);
			} catch (NumberFormatException nfe) {
			}
		}
		return val;
	}

	/**
	 * Runs at the start of each parse and allocates fresh lists and buffer; every other callback
	 * depends on these being non-null.
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		places = new ArrayList<Place>();
		people = new ArrayList<Person>();
		messages = new ArrayList<Message>();
		offers = new ArrayList<Offer>();
		builder = new StringBuilder();
	}

	/**
	 * The checks are independent ifs, each creating a fresh record when its tag opens; a second
	 * opening tag of the same kind before the first closes replaces the record, and the earlier
	 * one is never added.
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase("place")) {
			this.currentPlace = new Place();
		}
		if (localName.equalsIgnoreCase("user")) {
			this.currentPerson = new Person();
		}
		if (localName.equalsIgnoreCase("visitor")) {
			// Visitor and Tip are inner classes created through the open place, so a visitor or
			// tip tag outside a place has no place to bind to and throws NullPointerException.
			this.currentVisitor = this.currentPlace.new Visitor();
		}
		if (localName.equalsIgnoreCase("tip")) {
			this.currentTip = this.currentPlace.new Tip();
		}
		if (localName.equalsIgnoreCase("message")) {
			this.currentMessage = new Message();
		}
		if (localName.equalsIgnoreCase("offer")) {
			this.currentOffer = new Offer();
		}
	}
}
