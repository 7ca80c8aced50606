/*
 * Stand-in for the Rippll web service, which can't be had here: a small server, plain JDK,
 * written from what the app's WebService sends and reads. Users, check-ins, messages, friend
 * requests and uploaded pictures are kept in memory; places come from places.txt beside it.
 * Each answer is XML, computed from the request and what the server holds.
 * Run it on its own: java -cp target/classes com.sellevex.rippll.standin.StandInServer 8390
 */
package com.sellevex.rippll.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {

	private static final long HOUR = 3600000L;
	private static final double NEARBY_KM = 1;
	/* People settings: last check-in within an hour, day, week, any time; where: nearby, city, country, anywhere */
	private static final long[] LAST_CHECKIN_MS = {HOUR, 24 * HOUR, 7 * 24 * HOUR, Long.MAX_VALUE};
	private static final double[] LOCATION_KM = {5, 50, 500, Double.MAX_VALUE};
	private static final Pattern USER_COOKIE = Pattern.compile("SelleVexUID=(\\d+)");

	static class Located {
		double latitude, longitude;
	}

	static class User extends Located {
		String id, firstName, lastName, email, password = "", mobile, gender;
		String homeTown = "", homeCountry = "", dob = "", motto = "", aboutMe = "", thumbnailUrl = "", lastCheckInLocation = "";
		boolean pushAlertsOn, emailAlertsOn;
		Date lastCheckInDate = new Date();
		int photosCount;
	}

	static class Place extends Located {
		String id, name, address, phoneNumber, description;
		boolean featured;
		List<String> photos = new ArrayList<String>();
		Set<User> visitors = new LinkedHashSet<User>();
	}

	static class Message {
		String id, text, imageUrl, iconName;
		User from, to;
		Date dateSent = new Date();
		boolean read;
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Place> places = new LinkedHashMap<String, Place>();
	/* oldest first */
	private final List<Message> messages = new ArrayList<Message>();
	/* "fromId>toId" */
	private final Set<String> friendRequests = new HashSet<String>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	private int nextId = 1;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	public StandInServer() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				StandInServer.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] fields = line.split("\\|");
			Place place = new Place();
			place.id = fields[0];
			place.name = fields[1];
			place.address = fields[2];
			place.phoneNumber = fields[3];
			place.description = fields[4];
			place.latitude = Double.parseDouble(fields[5]);
			place.longitude = Double.parseDouble(fields[6]);
			place.featured = "1".equals(fields[7]);
			places.put(place.id, place);
		}
		reader.close();
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new StandInServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8390;
		start(port);
		System.out.println("Rippll web service stand-in on http://localhost:" + port + "/");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring(1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer;
		if (call.startsWith("photos/")) {
			answer = photos.get(call.substring("photos/".length()).replaceFirst("^full_", ""));
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		} else {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if (!"upload".equals(call)) {
				params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
			}
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			Matcher matcher = USER_COOKIE.matcher(cookie == null ? "" : cookie);
			User asker = matcher.find() ? users.get(matcher.group(1)) : null;
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			answer = answer(call, params, asker, body, base).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		}
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private String answer(String call, Map<String, String> params, User asker, byte[] body, String base) {
		if ("login".equals(call)) {
			User user = userByEmail(params.get("email"));
			if (user == null || !user.password.equals(params.get("password"))) {
				return failure("Wrong email or password.");
			}
			return success("userID", user.id);
		} else if ("register".equals(call)) {
			return register(params);
		} else if ("person".equals(call)) {
			User user = users.get(params.get("id"));
			return users(user == null ? Collections.<User>emptyList() : Collections.singletonList(user), asker);
		} else if ("people".equals(call)) {
			return people(params, asker);
		} else if ("places".equals(call)) {
			return places(params, asker);
		} else if ("place".equals(call)) {
			Place place = places.get(params.get("id"));
			return places(place == null ? Collections.<Place>emptyList() : Collections.singletonList(place), asker);
		} else if ("inbox".equals(call) || "sent".equals(call)) {
			return mailbox(users.get(params.get("userId")), "inbox".equals(call));
		} else if (asker == null) {
			return failure("Please log in.");
		}

		User person = users.get(params.get("personId"));
		if ("updateUser".equals(call)) {
			return updateUser(params, asker);
		} else if ("checkIn".equals(call)) {
			return checkIn(params, asker);
		} else if ("conversation".equals(call)) {
			return conversation(asker, person);
		} else if ("sendMessage".equals(call)) {
			User recipient = users.get(params.get("recipientId"));
			if (recipient == null) {
				return failure("No such person.");
			}
			if (params.get("text").isEmpty() && params.get("imageUrl").isEmpty()) {
				return failure("The message is empty.");
			}
			addMessage(asker, recipient, params.get("text"), params.get("imageUrl"), "");
			return success();
		} else if ("upload".equals(call)) {
			return upload(params, asker, body, base);
		} else if (person == null) {
			return failure("No such person.");
		} else if ("deleteConversation".equals(call)) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				if (between(messages.get(i), asker, person)) {
					messages.remove(i);
				}
			}
			return success();
		} else if ("friendRequest".equals(call)) {
			friendRequests.add(asker.id + ">" + person.id);
			return success();
		} else if ("wink".equals(call)) {
			addMessage(asker, person, asker.firstName + " winked at you.", "", "wink");
			return success();
		}
		return failure("Unknown call " + call + ".");
	}

	private String register(Map<String, String> params) {
		String email = params.get("email").trim();
		if (email.isEmpty()) {
			return failure("Please enter your email address.");
		}
		if (userByEmail(email) != null) {
			return failure("That email address is already registered.");
		}
		User user = new User();
		user.id = String.valueOf(nextId++);
		user.firstName = params.get("firstName");
		user.lastName = params.get("lastName");
		user.email = email;
		user.mobile = params.get("mobile");
		user.gender = params.get("gender");
		users.put(user.id, user);
		return success("userID", user.id);
	}

	private String updateUser(Map<String, String> params, User asker) {
		if (!asker.id.equals(params.get("id"))) {
			return failure("You can only change your own profile.");
		}
		User other = userByEmail(params.get("email"));
		if (other != null && other != asker) {
			return failure("That email address is already registered.");
		}
		asker.firstName = params.get("firstName");
		asker.lastName = params.get("lastName");
		asker.email = params.get("email").trim();
		asker.password = params.get("password");
		asker.mobile = params.get("mobile");
		asker.homeTown = params.get("homeTown");
		asker.homeCountry = params.get("homeCountry");
		asker.dob = params.get("dob");
		asker.motto = params.get("motto");
		asker.aboutMe = params.get("aboutMe");
		asker.pushAlertsOn = "1".equals(params.get("pushAlertsOn"));
		asker.emailAlertsOn = "1".equals(params.get("emailAlertsOn"));
		return success();
	}

	/* At a place, or at the given position only; then looks for someone near and recently seen */
	private String checkIn(Map<String, String> params, User asker) {
		Place place = places.get(params.get("placeId"));
		if (place != null) {
			place.visitors.add(asker);
			asker.lastCheckInLocation = place.name;
			asker.latitude = place.latitude;
			asker.longitude = place.longitude;
		} else if (!params.get("latitude").isEmpty()) {
			asker.latitude = Double.parseDouble(params.get("latitude"));
			asker.longitude = Double.parseDouble(params.get("longitude"));
		}
		asker.lastCheckInDate = new Date();
		for (User user : users.values()) {
			if (user != asker && distance(asker.latitude, asker.longitude, user.latitude, user.longitude) <= NEARBY_KM
					&& asker.lastCheckInDate.getTime() - user.lastCheckInDate.getTime() <= HOUR) {
				return success("foundSomethingNearby", "1",
						"somethingNearbyMessage", user.firstName + " " + user.lastName + " is nearby.", "userIDFound", user.id);
			}
		}
		return success("foundSomethingNearby", "0");
	}

	/* Friends of the asker, or everyone else chosen by the people settings; nearest first */
	private String people(Map<String, String> params, User asker) {
		double latitude = Double.parseDouble(params.get("latitude"));
		double longitude = Double.parseDouble(params.get("longitude"));
		boolean friendsOnly = "1".equals(params.get("friends"));
		int gender = Integer.parseInt(params.get("gender"));
		long lastCheckin = LAST_CHECKIN_MS[Integer.parseInt(params.get("lastCheckin"))];
		double location = LOCATION_KM[Integer.parseInt(params.get("location"))];
		long now = System.currentTimeMillis();
		List<User> found = new ArrayList<User>();
		for (User user : users.values()) {
			if (user == asker) {
				continue;
			}
			if (friendsOnly) {
				if (asker != null && friends(asker, user)) {
					found.add(user);
				}
			} else if ((gender == 0 || (gender == 1 ? "F" : "M").equals(user.gender))
					&& now - user.lastCheckInDate.getTime() <= lastCheckin
					&& distance(latitude, longitude, user.latitude, user.longitude) <= location) {
				found.add(user);
			}
		}
		return users(nearestFirst(found, latitude, longitude), asker);
	}

	/* type editor: featured, all, my: where the asker has checked in; nearest first */
	private String places(Map<String, String> params, User asker) {
		double latitude = Double.parseDouble(params.get("latitude"));
		double longitude = Double.parseDouble(params.get("longitude"));
		String type = params.get("type");
		List<Place> found = new ArrayList<Place>();
		for (Place place : places.values()) {
			if ("all".equals(type) || ("editor".equals(type) && place.featured) || ("my".equals(type) && place.visitors.contains(asker))) {
				found.add(place);
			}
		}
		return places(nearestFirst(found, latitude, longitude), asker);
	}

	/* One row for each other person, their latest message; the other person stands in the sender fields */
	private String mailbox(User user, boolean inbox) {
		StringBuilder xml = new StringBuilder("<messages>");
		Set<User> listed = new HashSet<User>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message message = messages.get(i);
			User other = inbox ? message.from : message.to;
			if ((inbox ? message.to : message.from) == user && listed.add(other)) {
				message(xml, message, other, inbox && unreadCount(user, other) > 0);
			}
		}
		return xml.append("</messages>").toString();
	}

	/* Newest first, with the true senders; what the person sent to the asker is read now */
	private String conversation(User asker, User person) {
		StringBuilder xml = new StringBuilder("<messages>");
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message message = messages.get(i);
			if (between(message, asker, person)) {
				message(xml, message, message.from, false);
				if (message.to == asker) {
					message.read = true;
				}
			}
		}
		return xml.append("</messages>").toString();
	}

	/* kind: message (picture message), profile (profile picture) or place (placeId's photo) */
	private String upload(Map<String, String> params, User asker, byte[] body, String base) {
		Place place = places.get(params.get("placeId"));
		if ("place".equals(params.get("kind")) && place == null) {
			return failure("No such place.");
		}
		String name = "photo" + (nextId++) + ".jpg";
		String url = base + "photos/" + name;
		photos.put(name, body);
		asker.photosCount++;
		if ("profile".equals(params.get("kind"))) {
			asker.thumbnailUrl = url;
		} else if (place != null) {
			place.photos.add(url);
		}
		return success("imageUrl", url);
	}

	private void addMessage(User from, User to, String text, String imageUrl, String iconName) {
		Message message = new Message();
		message.id = String.valueOf(nextId++);
		message.from = from;
		message.to = to;
		message.text = text;
		message.imageUrl = imageUrl;
		message.iconName = iconName;
		messages.add(message);
	}

	private User userByEmail(String email) {
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
				return user;
			}
		}
		return null;
	}

	private boolean friends(User a, User b) {
		return friendRequests.contains(a.id + ">" + b.id) && friendRequests.contains(b.id + ">" + a.id);
	}

	private static boolean between(Message message, User a, User b) {
		return (message.from == a && message.to == b) || (message.from == b && message.to == a);
	}

	/* Unread messages to the user, from the sender only when one is given */
	private int unreadCount(User user, User from) {
		int count = 0;
		for (Message message : messages) {
			if (message.to == user && !message.read && (from == null || message.from == from)) {
				count++;
			}
		}
		return count;
	}

	private static <T extends Located> List<T> nearestFirst(List<T> list, final double latitude, final double longitude) {
		Collections.sort(list, new Comparator<Located>() {
			public int compare(Located a, Located b) {
				return Double.compare(distance(latitude, longitude, a.latitude, a.longitude),
						distance(latitude, longitude, b.latitude, b.longitude));
			}
		});
		return list;
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static int age(String dob) {
		try {
			return Period.between(LocalDate.parse(dob, DateTimeFormatter.ofPattern("dd/MM/yyyy")), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	///////////////////////////////////
	//XML answers
	///////////////////////////////////

	private String users(List<User> list, User asker) {
		StringBuilder xml = new StringBuilder("<users>");
		for (User user : list) {
			int friendsCount = 0;
			for (User other : users.values()) {
				friendsCount += other != user && friends(user, other) ? 1 : 0;
			}
			int placesCount = 0;
			for (Place place : places.values()) {
				placesCount += place.visitors.contains(user) ? 1 : 0;
			}
			xml.append("<user>");
			element(xml, "id", user.id);
			element(xml, "firstName", user.firstName);
			element(xml, "lastName", user.lastName);
			element(xml, "gender", user.gender);
			element(xml, "homeTown", user.homeTown);
			element(xml, "homeCountry", user.homeCountry);
			element(xml, "motto", user.motto);
			element(xml, "aboutMe", user.aboutMe);
			element(xml, "age", age(user.dob));
			element(xml, "lastCheckInText", user.lastCheckInLocation.isEmpty() ? "Checked in" : "Checked in at " + user.lastCheckInLocation);
			element(xml, "lastCheckInDate", dateFormat.format(user.lastCheckInDate));
			element(xml, "lastCheckInLocation", user.lastCheckInLocation);
			element(xml, "latitude", user.latitude);
			element(xml, "longitude", user.longitude);
			element(xml, "isFriend", asker != null && asker != user && friends(asker, user) ? 1 : 0);
			element(xml, "friendsCount", friendsCount);
			element(xml, "placesCount", placesCount);
			element(xml, "photosCount", user.photosCount);
			element(xml, "thumbnailUrl", user.thumbnailUrl);
			if (user == asker) {
				int friendRequestsCount = 0;
				for (String request : friendRequests) {
					String[] ids = request.split(">");
					friendRequestsCount += ids[1].equals(user.id) && !friendRequests.contains(ids[1] + ">" + ids[0]) ? 1 : 0;
				}
				element(xml, "email", user.email);
				element(xml, "password", user.password);
				element(xml, "mobile", user.mobile);
				element(xml, "dob", user.dob);
				element(xml, "pushAlertsOn", user.pushAlertsOn ? 1 : 0);
				element(xml, "emailAlertsOn", user.emailAlertsOn ? 1 : 0);
				element(xml, "friendRequestsCount", friendRequestsCount);
				element(xml, "newMessageCount", unreadCount(user, null));
			}
			xml.append("</user>");
		}
		return xml.append("</users>").toString();
	}

	private String places(List<Place> list, User asker) {
		StringBuilder xml = new StringBuilder("<places>");
		for (Place place : list) {
			xml.append("<place>");
			element(xml, "id", place.id);
			element(xml, "name", place.name);
			element(xml, "address", place.address);
			element(xml, "phoneNumber", place.phoneNumber);
			element(xml, "description", place.description);
			element(xml, "mainImage", place.photos.isEmpty() ? "" : place.photos.get(0));
			element(xml, "latitude", place.latitude);
			element(xml, "longitude", place.longitude);
			element(xml, "checked", place.visitors.contains(asker) ? 1 : 0);
			for (String photo : place.photos) {
				element(xml, "photoUrl", photo);
			}
			for (User visitor : place.visitors) {
				xml.append("<visitor>");
				element(xml, "visitorUserId", visitor.id);
				element(xml, "visitorUserImageUrl", visitor.thumbnailUrl);
				xml.append("</visitor>");
			}
			xml.append("</place>");
		}
		return xml.append("</places>").toString();
	}

	private void message(StringBuilder xml, Message message, User sender, boolean hasNewMessages) {
		xml.append("<message>");
		element(xml, "id", message.id);
		element(xml, "senderId", sender.id);
		element(xml, "senderName", sender.firstName + " " + sender.lastName);
		element(xml, "senderThumbnailUrl", sender.thumbnailUrl);
		element(xml, "text", message.text);
		element(xml, "dateSent", dateFormat.format(message.dateSent));
		element(xml, "imageUrl", message.imageUrl);
		element(xml, "iconName", message.iconName);
		element(xml, "hasNewMessages", hasNewMessages ? 1 : 0);
		xml.append("</message>");
	}

	private static String success(String... fields) {
		StringBuilder xml = new StringBuilder("<result>");
		element(xml, "status", "Success");
		for (int i = 0; i < fields.length; i += 2) {
			element(xml, fields[i], fields[i + 1]);
		}
		return xml.append("</result>").toString();
	}

	private static String failure(String uiMessage) {
		StringBuilder xml = new StringBuilder("<result>");
		element(xml, "status", "Failure");
		element(xml, "uiMessage", uiMessage);
		return xml.append("</result>").toString();
	}

	private static void element(StringBuilder xml, String name, Object value) {
		String text = value == null ? "" : value.toString();
		xml.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
