/*
 * Sends every web service request as an HTTP POST to MainWindow.webServiceUrl plus the call name,
 * and parses the XML answer with SAX. The request methods flatten their arguments into name/value
 * pairs and take one of three paths into send: post for map results, list for XmlHandler lists,
 * and upload for a file body with the parameters in the query string. The static userId and
 * cookies are shared by every request and are set through setUserId, which also refreshes the
 * cookies, so later requests carry the user only after it is called. A failed request or parse
 * makes each request method return null, except checkIn, which returns an empty map.
 */
package com.sellevex.rippll.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.webkit.CookieManager;

import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Client of the Rippll web service. Each call posts its parameters to the
 * web service url of the application properties, followed by the call's name,
 * and reads the XML answer: lists through XmlHandler, other answers as a map
 * of element names to their text (status, userID, uiMessage...).
 * Requests carry the logged in user and the site's cookies.
 */
public class WebService {

	private static final String COOKIE_URL = "http://www.mapsocial.example/";

	private static WebService webService = new WebService();
	/**
	 * Static rather than per instance, so every caller shares one user; while it is null the user
	 * id is left out of the Cookie header.
	 */
	private static String userId;
	private static String cookies;

	/**
	 * Singleton
	 */
	private WebService() {

	}

	public static WebService getInstance() {
		return webService;
	}

	/* The user the requests are made for */
	public static void setUserId(String id) {
		userId = id;
		// Cookies are re-read here so that requests made after the user changes send the cookies
		// stored for the site at that point.
		refreshCookies();
	}

	/* Take the site's cookies again from the cookie manager */
	public static void refreshCookies() {
		cookies = CookieManager.getInstance().getCookie(COOKIE_URL);
	}

	public static Bitmap resizeBitmap(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize keeps every Nth pixel in each direction: 4 turns a 1600x1200 file into a
		// 400x300 bitmap, and BitmapFactory rounds other values down to a power of two.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public Map<String, String> login(String email, String password, Context context) {
		return post("login", "email", email, "password", password);
	}

	public Map<String, String> register(String firstName, String lastName, String email, String mobile, boolean isMale, Context context) {
		// Gender is sent as M or F from the flag; no password is sent here, so a password is set
		// only through updateUser.
		return post("register", "firstName", firstName, "lastName", lastName, "email", email, "mobile", mobile,
				"gender", isMale ? "M" : "F");
	}

	public Map<String, String> updateUser(Person person, Context context) {
		// Null fields become empty strings in pairs, and the two alert flags are sent as 1 or 0.
		return post("updateUser", "id", person.getId(), "firstName", person.getFirstName(), "lastName", person.getLastName(),
				"email", person.getEmail(), "password", person.getPassword(), "mobile", person.getMobile(),
				"homeTown", person.getHomeTown(), "homeCountry", person.getHomeCountry(), "dob", person.getDob(),
				"motto", person.getMotto(), "aboutMe", person.getAboutMe(),
				"pushAlertsOn", person.isPushAlertsOn() ? "1" : "0", "emailAlertsOn", person.isEmailAlertsOn() ? "1" : "0");
	}

	/* Check in at a place, or at the user's location only when placeId is "" or "-1" */
	public Map<String, String> checkIn(String placeId, String placeName, boolean inBackground, Context context) {
		// With no known location the coordinates are sent as empty strings instead of failing.
		Location location = MainWindow.getUserLocation();
		Map<String, String> results = post("checkIn", "placeId", placeId, "placeName", placeName,
				"background", inBackground ? "1" : "0",
				"latitude", location == null ? "" : String.valueOf(location.getLatitude()),
				"longitude", location == null ? "" : String.valueOf(location.getLongitude()));
		// The empty map lets callers read keys without a null check when the request fails.
		return results != null ? results : new HashMap<String, String>();
	}

	public Person getPerson(String id, Context context) {
		XmlHandler handler = list("person", "id", id);
		// Null both when the request fails and when the answer holds no person.
		return handler == null || handler.getPeople().isEmpty() ? null : handler.getPeople().get(0);
	}

	/* People near the location, chosen by the people settings, or the user's friends */
	public List<Person> getPeople(double latitude, double longitude, boolean friends, Context context) {
		// The people filters come from static MainWindow settings at call time, not from
		// arguments.
		XmlHandler handler = list("people", "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude),
				"friends", friends ? "1" : "0", "gender", String.valueOf(MainWindow.gender),
				"lastCheckin", String.valueOf(MainWindow.lastCheckin), "location", String.valueOf(MainWindow.location));
		return handler == null ? null : handler.getPeople();
	}

	/* type: editor (featured), all or my */
	public List<Place> getPlaces(double latitude, double longitude, String type, Context context) {
		XmlHandler handler = list("places", "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude), "type", type);
		return handler == null ? null : handler.getPlaces();
	}

	public Place getPlace(String id, Context context) {
		XmlHandler handler = list("place", "id", id);
		return handler == null || handler.getPlaces().isEmpty() ? null : handler.getPlaces().get(0);
	}

	/**
	 * The parameter shadows the static userId: it is sent as a form field, while the Cookie header
	 * still uses the static one.
	 */
	public List<Message> getInbox(String userId, Context context) {
		XmlHandler handler = list("inbox", "userId", userId);
		return handler == null ? null : handler.getMessages();
	}

	public List<Message> getSentMessages(String userId, Context context) {
		XmlHandler handler = list("sent", "userId", userId);
		return handler == null ? null : handler.getMessages();
	}

	/* Messages between the user and the person, newest first */
	public List<Message> getConversation(String personId, Context context) {
		XmlHandler handler = list("conversation", "personId", personId);
		return handler == null ? null : handler.getMessages();
	}

	public Map<String, String> sendMessage(Message message, String recipientId, Context context) {
		return post("sendMessage", "recipientId", recipientId, "text", message.getText(), "imageUrl", message.getImageUrl());
	}

	public Map<String, String> deleteConversation(String personId, Context context) {
		return post("deleteConversation", "personId", personId);
	}

	public Map<String, String> sendFriendRequest(String personId, Context context) {
		return post("friendRequest", "personId", personId);
	}

	public Map<String, String> wink(String personId, Context context) {
		return post("wink", "personId", personId);
	}

	/* Upload a picture for a message, returns the picture's url */
	public String uploadPictureMessage(String path, Context context) {
		Map<String, String> results = upload(path, "message");
		// Null when the upload fails or the answer has no imageUrl element.
		return results == null ? null : results.get("imageUrl");
	}

	public Map<String, String> uploadProfileImage(String path) {
		return upload(path, "profile");
	}

	public Map<String, String> uploadPlaceImage(String path, String placeId) {
		return upload(path, "place", "placeId", placeId);
	}

	///////////////////////////////////
	//Requests
	///////////////////////////////////

	private Map<String, String> post(String call, String... params) {
		ResultHandler handler = new ResultHandler();
		// handler.results is returned only when send parsed the whole answer; a partial map from a
		// failed parse is dropped.
		return send(call, pairs(params), null, handler) ? handler.results : null;
	}

	private XmlHandler list(String call, String... params) {
		XmlHandler handler = new XmlHandler();
		return send(call, pairs(params), null, handler) ? handler : null;
	}

	private Map<String, String> upload(String path, String kind, String... params) {
		List<NameValuePair> pairs = pairs(params);
		// kind is appended after the caller's pairs and, since the file is the body, travels in
		// the query string with them.
		pairs.add(new BasicNameValuePair("kind", kind));
		ResultHandler handler = new ResultHandler();
		return send("upload", pairs, new File(path), handler) ? handler.results : null;
	}

	private static List<NameValuePair> pairs(String... params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			// Reads params as name, value, name, value; a null value is sent as empty, and an odd
			// count throws ArrayIndexOutOfBoundsException on the last name.
			pairs.add(new BasicNameValuePair(params[i], params[i + 1] == null ? "" : params[i + 1]));
		}
		return pairs;
	}

	/* Post the parameters (in the url when a file is the body) and parse the answer with the handler */
	private boolean send(String call, List<NameValuePair> params, File file, DefaultHandler handler) {
		// A new client is made per request and shut down in the finally block, so no connection is
		// pooled between calls.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// With a file the form fields cannot share the body, so they are URL-encoded after a
			// question mark instead; for example kind=place&placeId=7.
			String query = file == null ? "" : "?" + URLEncodedUtils.format(params, "UTF-8");
			HttpPost request = new HttpPost(MainWindow.webServiceUrl + call + query);
			request.setEntity(file == null ? new UrlEncodedFormEntity(params, "UTF-8") : new FileEntity(file));
			// Puts the user id cookie first, ended by "; ", then the stored cookie string; each
			// part is omitted when its value is null.
			request.setHeader("Cookie", (userId == null ? "" : "SelleVexUID=" + userId + "; ") + (cookies == null ? "" : cookies));
			HttpResponse response = client.execute(request);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which ResultHandler uses as its key;
			// without it localName may be empty.
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(response.getEntity().getContent(), handler);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and failure alike, closing the connection opened by execute.
			client.getConnectionManager().shutdown();
		}
	}

	/* Collects the text of each element of an answer */
	private static class ResultHandler extends DefaultHandler {

		/**
		 * A later element with the same local name overwrites the earlier value.
		 */
		private Map<String, String> results = new HashMap<String, String>();
		private StringBuilder builder = new StringBuilder();

		@Override
		public void characters(char[] ch, int start, int length) {
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			// The builder is cleared only at an end tag, so a parent's value is the text after its
			// last child; for <r><a>1</a><b>2</b></r> this gives a=1, b=2 and r empty.
			results.put(localName, builder.toString());
			builder.setLength(0);
		}
	}
}
