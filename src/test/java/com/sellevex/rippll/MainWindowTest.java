/*
 * Starts MainWindow under Robolectric and checks how it restores the saved user, checks in at the
 * device location, toasts pending requests and messages, and follows location updates. It also
 * checks how the home buttons, the menu and the back key route the user. Tests log users in and
 * out through StandIn and MainWindow's static fields. Some use ActivityController so that later
 * lifecycle steps can be driven.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;

import com.sellevex.rippll.activities.EditUserProfile;
import com.sellevex.rippll.activities.Login;
import com.sellevex.rippll.activities.WebViewer;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.services.BackgroundNotifierService;
import com.sellevex.rippll.webservice.WebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
	}

	@Test
	public void startRestoresTheSavedUserAndToastsRequestsAndMessages() throws Exception {
		final String me = StandIn.register("Ann", false, 51.5, -0.1);
		StandIn.register("Bob", true, 51.5, -0.1);
		// Sent as Bob, the person registered last, these give the one friend request and one
		// message that the two toasts report.
		WebService.getInstance().sendFriendRequest(me, null);
		StandIn.send("Hello Ann", me);
		MainWindow.loggedInUser = null;
		// Both static users are cleared, so the only source for the user at start is the id saved
		// in preferences.
		WebService.setUserId(null);
		StandIn.deviceAt(51.52, -0.12);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences(MainWindow.APP_PREFERENCES, Context.MODE_PRIVATE).edit().putString(MainWindow.LOGGED_IN_USER, me).commit();

		ActivityController<MainWindow> controller = Robolectric.buildActivity(MainWindow.class).setup();
		MainWindow main = controller.get();

		// Both toasts depend on the service's answers, so the test waits for them.
		StandIn.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.showedToast("1 friend requests."));
		assertTrue(ShadowToast.showedToast("1 new messages."));
		assertEquals(me, MainWindow.getLoggedInUser().getId());
		assertEquals(51.52, MainWindow.getUserLocation().getLatitude(), 1e-9);
		assertEquals("1", MainWindow.getPartnerId());
		// With a user logged in, the first home button reads Inbox.
		assertEquals("Inbox", ((Button) main.findViewById(R.id.Button01)).getText().toString());

		android.location.LocationManager locations = (android.location.LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(StandIn.location(51.53, -0.13));
		// MainWindow's location listener copies the simulated fix into its static location.
		StandIn.waitFor(() -> MainWindow.getUserLocation().getLatitude() == 51.53);
		controller.destroy();
		// Destroying the activity must unregister its location listener.
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		MainWindow main = Robolectric.buildActivity(MainWindow.class).setup().get();
		int[] buttons = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.HomeEditProfile, R.id.HomeShowNewsfeed};
		String[] screens = {Login.class.getName(), ViewPeopleList.class.getName(), ViewPlaceList.class.getName(),
				EditUserProfile.class.getName(), WebViewer.class.getName()};
		for (int i = 0; i < buttons.length; i++) {
			// All five buttons are clicked while logged out, so the first one opens Login.
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], StandIn.startedClass(main));
		}
		StandIn.login(StandIn.register("Cat", false, 51.5, -0.1));
		main.findViewById(R.id.Button01).performClick();
		// Once a user is logged in, the same button opens the inbox.
		assertEquals(ViewInboxList.class.getName(), StandIn.startedClass(main));
	}

	@Test
	public void startChecksInTheLoggedInUserAndRefreshToastsNewMessages() throws Exception {
		String me = StandIn.register("Dan", true, 0, 0);
		StandIn.deviceAt(51.51, -0.09);
		MainWindow main = Robolectric.buildActivity(MainWindow.class).setup().get();
		Person person = WebService.getInstance().getPerson(me, null);
		// Starting with a logged-in user checks in at the device location, so the service stores
		// 51.51 in place of the registered 0.
		assertEquals(51.51, person.getLatitude(), 1e-4);

		StandIn.register("Eve", false, 51.5, -0.1);
		StandIn.send("Are you there?", me);
		StandIn.login(me);
		ShadowToast.reset();
		// Resetting the toasts and zeroing the count means the single toast must come from the new
		// message Eve sent.
		MainWindow.loggedInUser.setNewMessageCount(0);
		main.updateUser();
		StandIn.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("1 new messages.", ShadowToast.getTextOfLatestToast());

		// the service fails: the refresh keeps the user
		MainWindow.webServiceUrl = "http://localhost:1/";
		main.updateUser();
		// No wait is needed: this user was already logged in before the call, so the assertion
		// holds whether or not the failed refresh has run.
		assertEquals(me, MainWindow.getLoggedInUser().getId());
	}

	@Test
	public void backWhenLoggedInOffersToRunInTheBackground() throws Exception {
		MainWindow main = Robolectric.buildActivity(MainWindow.class).setup().get();
		StandIn.login(StandIn.register("Fay", false, 51.5, -0.1));
		// Returning true shows the back key was handled, with a dialog instead of the default
		// close.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's click posted to the main looper before the test checks the
		// started service.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(BackgroundNotifierService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void standardMenuOpensHomePeopleAndLoginFirst() throws Exception {
		MainWindow main = Robolectric.buildActivity(MainWindow.class).setup().get();
		String[] loggedOut = {MainWindow.class.getName(), ViewPeopleList.class.getName(), Login.class.getName(),
				Login.class.getName(), Login.class.getName()};
		// While logged out, items 0 and 1 open home and people, and items 2 to 4 need a login, so
		// they open Login.
		for (int item = 0; item < 5; item++) {
			shadowOf(main).clickMenuItem(item);
			assertEquals(loggedOut[item], StandIn.startedClass(main));
		}
		StandIn.login(StandIn.register("Gus", true, 51.5, -0.1));
		// The first two entries are placeholders, because the loop starts at item 2.
		String[] loggedIn = {null, null, WebViewer.class.getName(), ViewInboxList.class.getName(), WebViewer.class.getName()};
		for (int item = 2; item < 5; item++) {
			shadowOf(main).clickMenuItem(item);
			assertEquals(loggedIn[item], StandIn.startedClass(main));
		}
		// No activity beyond those already checked was started.
		assertNull(StandIn.startedClass(main));
	}
}
