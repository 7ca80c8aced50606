/*
 * Exercises the people list screen, its settings screen and the friend calls of WebService against
 * the web service that StandIn starts. Each test begins from StandIn.setUp, so nobody is logged in
 * and the people settings are back at their defaults. Four users are registered around a fresh
 * spot per test, so rows from other tests cannot appear. The list loads in the background, so the
 * tests poll it with StandIn.waitFor. The settings are static fields of MainWindow, which the list
 * and getPeople read when they load.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sellevex.rippll.activities.Login;
import com.sellevex.rippll.activities.PeopleSettings;
import com.sellevex.rippll.activities.ViewMap;
import com.sellevex.rippll.activities.ViewPerson;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.webservice.WebService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** People nearby, friends and the people settings. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * Centre of this test's users as {latitude, longitude}, taken from StandIn.area.
	 */
	private double[] here;
	private String me;
	private String bob;
	private String cat;
	private String dan;

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
		here = StandIn.area();
		// 0.009° of latitude is about 0.009 × 111.2 km, roughly 1,001 m north of here.
		bob = StandIn.register("Bob", true, here[0] + 0.009, here[1]);
		// 0.3° is about 33.4 km (20.7 mi), and Dan's 3° is about 333 km.
		cat = StandIn.register("Cat", false, here[0] + 0.3, here[1]);
		dan = StandIn.register("Dan", true, here[0] + 3, here[1]);
		// Me is registered last because register logs each new user in, so Me stays the logged-in
		// user.
		me = StandIn.register("Me", false, here[0], here[1]);
	}

	/**
	 * Builds a fresh row view for the position and reads the text of the child with that id.
	 */
	private static String rowText(ListAdapter adapter, int position, int id) {
		return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
	}

	@Test
	public void peopleListShowsNearestFirstWithDistanceAndOpensThePerson() throws Exception {
		// The setting 1 keeps Bob and Cat but not Dan; the filter test below shows the same
		// counts.
		MainWindow.location = 1;
		final ViewPeopleList list = Robolectric.buildActivity(ViewPeopleList.class).setup().get();
		// The expected count of 2 leaves out Me, who stands at distance 0.
		StandIn.waitFor(() -> list.getListAdapter().getCount() == 2);
		ListAdapter rows = list.getListAdapter();
		assertEquals("Bob", rowText(rows, 0, R.id.toptext));
		assertEquals("1,001m", rowText(rows, 0, R.id.PeopleListDistance));
		// Bob checked in during setUp, moments earlier.
		assertEquals("0 minutes ago", rowText(rows, 0, R.id.PeopleListLastCheckin));
		assertEquals("Cat", rowText(rows, 1, R.id.toptext));
		// Cat's 33.4 km is shown in miles, while Bob's 1 km is shown in metres.
		assertEquals("20.7mi", rowText(rows, 1, R.id.PeopleListDistance));

		// Position 1 is Cat because the rows run nearest first.
		shadowOf(list.getListView()).performItemClick(1);
		Intent person = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewPerson.class.getName(), person.getComponent().getClassName());
		assertEquals(cat, ((Person) person.getSerializableExtra("person")).getId());

		list.findViewById(R.id.PeopleListMapButton).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewMap.class.getName(), map.getComponent().getClassName());
		// The map receives both listed people under "details".
		assertEquals(2, ((List<?>) map.getSerializableExtra("details")).size());
	}

	@Test
	public void settingsAreSavedAndTheListReloadsWithThem() throws Exception {
		// The controller is kept so the list can later be paused and restarted as if the user came
		// back to it.
		ActivityController<ViewPeopleList> controller = Robolectric.buildActivity(ViewPeopleList.class).setup();
		final ViewPeopleList list = controller.get();
		list.findViewById(R.id.PeopleListSettingsButton).performClick();
		assertEquals(PeopleSettings.class.getName(), StandIn.startedClass(list));

		// Robolectric does not launch the started screen, so the settings screen is built here.
		PeopleSettings settings = Robolectric.buildActivity(PeopleSettings.class).setup().get();
		settings.findViewById(R.id.PeopleSettingsGenderMale).performClick();
		settings.findViewById(R.id.PeopleSettingsWhereCity).performClick();
		settings.findViewById(R.id.PeopleSettingsCheckinDay).performClick();
		// Male is stored as 2, City as location 1 and Day as lastCheckin 1.
		assertEquals(2, MainWindow.gender);
		assertEquals(1, MainWindow.location);
		assertEquals(1, MainWindow.lastCheckin);
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences(MainWindow.APP_PREFERENCES, Context.MODE_PRIVATE)
				.getInt(MainWindow.LOCATION_KEY, -1));

		// Coming back to the list reloads it with the new settings, which leave only Bob: male,
		// within the city range and checked in today.
		controller.pause().stop().restart();
		StandIn.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("Bob", rowText(list.getListAdapter(), 0, R.id.toptext));

		// The same settings screen object receives the new choices.
		list.findViewById(R.id.PeopleListSettingsButton).performClick();
		settings.findViewById(R.id.PeopleSettingsGenderFemale).performClick();
		settings.findViewById(R.id.PeopleSettingsWhereNearby).performClick();
		controller.pause().stop().restart();
		// The expected count is 0, which the list could show before its reload ends, so the test
		// waits for the loading dialog to close.
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void settingsFilterByGenderAndDistance() throws Exception {
		// Each pair is {gender, location}, with gender 1 female and 2 male. Location 0 reaches
		// only Bob, 1 adds Cat, and 2 adds Dan. For example, {2, 2} finds Bob and Dan, which is 2.
		int[][] settings = {{0, 0}, {0, 1}, {0, 2}, {1, 2}, {2, 2}};
		int[] found = {1, 2, 3, 1, 2};
		for (int i = 0; i < settings.length; i++) {
			MainWindow.gender = settings[i][0];
			MainWindow.location = settings[i][1];
			// getPeople reads the static settings on each call.
			List<Person> people = WebService.getInstance().getPeople(here[0], here[1], false, null);
			assertEquals("setting " + i, found[i], people.size());
		}
		// The last row left location at 2; with any gender and lastCheckin 0, all three recent
		// check-ins are still found.
		MainWindow.gender = 0;
		MainWindow.lastCheckin = 0;
		assertEquals(3, WebService.getInstance().getPeople(here[0], here[1], false, null).size());
	}

	@Test
	public void friendsAreThoseWhoAskedEachOther() throws Exception {
		// Me asks Bob and Cat; Bob asks back; Cat does not.
		WebService.getInstance().sendFriendRequest(bob, null);
		WebService.getInstance().sendFriendRequest(cat, null);
		StandIn.login(bob);
		WebService.getInstance().sendFriendRequest(me, null);
		// Bob's pending count drops to 0 once the requests are mutual.
		assertEquals(0, WebService.getInstance().getPerson(bob, null).getFriendRequestsCount());
		StandIn.login(cat);
		assertEquals(1, WebService.getInstance().getPerson(cat, null).getFriendRequestsCount());
		StandIn.login(me);
		// Location 2 brings all three users into the list before the friends filter is applied.
		MainWindow.location = 2;

		final ViewPeopleList list = Robolectric.buildActivity(ViewPeopleList.class).setup().get();
		StandIn.waitFor(() -> list.getListAdapter().getCount() == 3);
		list.findViewById(R.id.PeopleListFriendsButton).performClick();
		StandIn.waitFor(() -> list.getListAdapter().getCount() == 1);
		Person friend = (Person) list.getListAdapter().getItem(0);
		assertEquals(bob, friend.getId());
		assertTrue(friend.isFriend());
		assertEquals(1, WebService.getInstance().getPerson(me, null).getFriendsCount());
		assertFalse(WebService.getInstance().getPerson(cat, null).isFriend());
	}

	@Test
	public void friendsNeedALogIn() throws Exception {
		// With nobody logged in, the Friends button opens Login instead of filtering the list.
		MainWindow.loggedInUser = null;
		ViewPeopleList list = Robolectric.buildActivity(ViewPeopleList.class).setup().get();
		list.findViewById(R.id.PeopleListFriendsButton).performClick();
		assertEquals(Login.class.getName(), StandIn.startedClass(list));
	}
}
