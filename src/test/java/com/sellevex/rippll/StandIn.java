package com.sellevex.rippll;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.standin.StandInServer;
import com.sellevex.rippll.webservice.WebService;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URL;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the web service stand-in where res/raw/application.properties points, gives each
 * test a fresh app (nobody logged in, default people settings), and waits on the app's threads.
 */
public class StandIn {

	/**
	 * Kept across test classes in the same class loader, so the server starts once.
	 */
	private static boolean started;
	private static int users;
	private static int areas;

	public static synchronized void setUp() throws Exception {
		Properties properties = new Properties();
		// The path is relative to the project directory the tests run from.
		properties.load(new FileInputStream("res/raw/application.properties"));
		if (!started) {
			try {
				StandInServer.start(new URL(properties.getProperty("webServiceUrl")).getPort());
			} catch (BindException e) {
				// started by a test class of another sandbox
			}
			// Set on BindException too, so no later test tries the port again.
			started = true;
		}
		// the home screen's 45 s refresh of an earlier test must not run into this one
		Field timer = MainWindow.class.getDeclaredField("updateUserTimer");
		// The field is private.
		timer.setAccessible(true);
		if (timer.get(null) != null) {
			((Timer) timer.get(null)).cancel();
			timer.set(null, null);
		}
		MainWindow.webServiceUrl = properties.getProperty("webServiceUrl");
		MainWindow.loggedInUser = null;
		MainWindow.userLocation = null;
		MainWindow.gender = 0;
		// lastCheckin 3 and location 3 are the people settings' defaults.
		MainWindow.lastCheckin = 3;
		MainWindow.location = 3;
		WebService.setUserId(null);
	}

	/** Registers a new user through the app's client, checked in at the given position; returns the id. */
	public static String register(String firstName, boolean male, double latitude, double longitude) {
		// users is never reset, so each email is unique across the run.
		String id = WebService.getInstance().register(firstName, "Tester", firstName + (++users) + "@example.com",
				"07700900000", male, null).get("userID");
		login(id);
		MainWindow.userLocation = location(latitude, longitude);
		// An empty place id and name only record the position set just above.
		WebService.getInstance().checkIn("", "", false, null);
		return id;
	}

	/** A spot over 1000 km from every other test's users, as {latitude, longitude}. */
	public static double[] area() {
		areas++;
		// areas starts at 1: area 1 is {-50, -150}, area 16 is {-50, 150} and area 17 is {-40,
		// -170}.
		return new double[] {-50 + 10 * (areas / 17), -170 + 20 * (areas % 17)};
	}

	/** Logs the user in as the Login screen does. */
	public static void login(String id) {
		MainWindow.setLoggedInPerson(id);
	}

	public static void send(String text, String recipientId) {
		Message message = new Message();
		message.setText(text);
		WebService.getInstance().sendMessage(message, recipientId, null);
	}

	public static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** Where the device is, as the location manager tells MainWindow. */
	public static void deviceAt(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
	}

	public static String startedClass(android.app.Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Gives null when nothing was started, and the action when the intent names no class.
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	/** Runs the main looper until the condition holds: background threads post their results to it. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten seconds at most.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs what background threads posted before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Lets the background threads get on.
			Thread.sleep(20);
		}
	}
}
