/*
 * Runs the notifier service's update task by hand through reflection, then checks which proximity
 * notification the NotificationManager shadow holds. StandIn places registered people and the
 * device location, and each check follows one runUpdate call.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sellevex.rippll.activities.ViewPerson;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.services.BackgroundNotifierService;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundNotifierTest {

	private BackgroundNotifierService service;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
		service = Robolectric.buildService(BackgroundNotifierService.class).create().startCommand(0, 1).get();
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** What the service's timer runs every 45 minutes. */
	private void runUpdate() throws Exception {
		// UpdateTask is a non-static inner class, so its constructor takes the enclosing service;
		// setAccessible lets the test reach it from outside.
		Class<?> task = Class.forName(BackgroundNotifierService.class.getName() + "$UpdateTask");
		Constructor<?> constructor = task.getDeclaredConstructor(BackgroundNotifierService.class);
		constructor.setAccessible(true);
		((Runnable) constructor.newInstance(service)).run();
	}

	@Test
	public void checkInNearSomeoneRecentNotifiesAndOpensThatPerson() throws Exception {
		double[] here = StandIn.area();
		String bob = StandIn.register("Bob", true, here[0], here[1]);
		// 0.05 degrees of latitude is about 5.5 km, and the first update produces no notification
		// at that distance.
		String me = StandIn.register("Me", false, here[0] + 0.05, here[1]);
		runUpdate();
		assertEquals(0, shadowOf(notifications).size());

		// 0.005 degrees is about 550 m from Bob, close enough for a notification.
		MainWindow.userLocation = StandIn.location(here[0] + 0.005, here[1]);
		runUpdate();
		// The notification is posted with id 1.
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("Bob Tester is nearby.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ViewPerson.class.getName(), intent.getComponent().getClassName());
		assertEquals(bob, ((Person) intent.getSerializableExtra("person")).getId());

		// One degree north, about 111 km, is far from Bob; logging back in as Me and moving 0.005
		// degrees from Cat makes the next update pick Cat.
		String cat = StandIn.register("Cat", false, here[0] + 1, here[1]);
		StandIn.login(me);
		MainWindow.userLocation = StandIn.location(here[0] + 1.005, here[1]);
		runUpdate();
		// Id 1 is reused, so the new notification replaces Bob's and now opens Cat.
		intent = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(cat, ((Person) intent.getSerializableExtra("person")).getId());
	}

	@Test
	public void noUserOrNoServiceGivesNoNotification() throws Exception {
		// The first run comes before anyone registers, the second against a closed port, and
		// neither may notify.
		runUpdate();
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		MainWindow.webServiceUrl = "http://localhost:" + socket.getLocalPort() + "/";
		runUpdate();
		assertEquals(0, shadowOf(notifications).size());
	}
}
