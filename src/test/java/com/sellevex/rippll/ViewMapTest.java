/*
 * Checks the map screen, which receives a single Place or Person, or a list of them, under
 * "details". It places a marker for each entry and sets the centre and zoom from them. Tapping a
 * marker opens a dialog titled with the marker; choosing View finishes the map and opens the place
 * or person screen. A person is shown on the map only when they are a friend of the logged-in
 * user, or when the intent carries "allowZoom".
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.sellevex.rippll.activities.ViewMap;
import com.sellevex.rippll.activities.ViewPerson;
import com.sellevex.rippll.activities.ViewPlace;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;
import com.sellevex.rippll.webservice.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts from StandIn.setUp, with nobody logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewMapTest {

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
	}

	/**
	 * Opens the map with the extra as its "details".
	 */
	private static ViewMap show(Serializable details) {
		return Robolectric.buildActivity(ViewMap.class, new Intent().putExtra("details", details)).setup().get();
	}

	private static MapView map(ViewMap view) {
		return (MapView) view.findViewById(R.id.MapView);
	}

	/**
	 * The markers are the first overlay of the map view.
	 */
	private static ItemizedOverlay<?> markers(ViewMap view) {
		return (ItemizedOverlay<?>) map(view).getOverlays().get(0);
	}

	/** Taps the marker and answers "View" in the dialog; returns the screen then started. */
	private static Intent tapAndView(ViewMap view, int marker) {
		OverlayItem item = markers(view).getItem(marker);
		// onTap must report that it handled the tap at the marker's point.
		assertTrue(markers(view).onTap(item.getPoint(), map(view)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(item.getTitle(), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing View also closes the map.
		assertTrue(view.isFinishing());
		return shadowOf(view).getNextStartedActivity();
	}

	@Test
	public void placeAndListOfPlacesShowMarkersThatOpenThePlace() throws Exception {
		Place lamb = WebService.getInstance().getPlace("101", null);
		ViewMap one = show(lamb);
		assertEquals(1, markers(one).size());
		// The map centre is in millionths of a degree, so 51522800 is The Lamb's latitude of
		// 51.5228, allowing ±1.
		assertEquals(51522800, map(one).getMapCenter().getLatitudeE6(), 1);
		// A single place is shown at zoom level 14.
		assertEquals(14, map(one).getZoomLevel());
		Intent intent = tapAndView(one, 0);
		assertEquals(ViewPlace.class.getName(), intent.getComponent().getClassName());
		assertEquals("101", ((Place) intent.getSerializableExtra("place")).getId());

		// Copied into an ArrayList so the list can go into the intent as a Serializable.
		ArrayList<Place> places = new ArrayList<Place>(WebService.getInstance().getPlaces(51.5, -0.1, "all", null));
		ViewMap many = show(places);
		assertEquals(8, markers(many).size());
		// The markers keep the order of the list.
		assertEquals(places.get(2).getName(), markers(many).getItem(2).getTitle());
		// With many places, the view spans their positions: 100000 millionths is 0.1° of latitude,
		// and the longitude values allow ±2.
		assertEquals(100000, map(many).getLatitudeSpan());
		assertEquals(142800, map(many).getLongitudeSpan(), 2);
		assertEquals(-123300, map(many).getMapCenter().getLongitudeE6(), 2);
		assertEquals(((Place) tapAndView(many, 2).getSerializableExtra("place")).getId(), places.get(2).getId());
	}

	@Test
	public void peopleShowMarkersOnlyForFriendsOrWhenZoomIsAllowed() throws Exception {
		double[] here = StandIn.area();
		String bob = StandIn.register("Bob", true, here[0], here[1]);
		// Me is 0.5° from Bob and is the logged-in user after this call.
		String me = StandIn.register("Me", false, here[0] + 0.5, here[1]);
		Person stranger = WebService.getInstance().getPerson(bob, null);
		ViewMap strangerMap = show(stranger);
		assertEquals(0, markers(strangerMap).size());
		assertEquals("You can only zoom in on friends.", ShadowToast.getTextOfLatestToast());
		// A map of a stranger shows no marker, a toast and a map that cannot be clicked.
		assertFalse(map(strangerMap).isClickable());

		WebService.getInstance().sendFriendRequest(bob, null);
		StandIn.login(bob);
		// Requests in both directions make Bob and Me friends.
		WebService.getInstance().sendFriendRequest(me, null);
		StandIn.login(me);
		ViewMap friendMap = show(WebService.getInstance().getPerson(bob, null));
		// The marker title is first and last name; register gives every user the last name
		// "Tester".
		assertEquals("Bob Tester", markers(friendMap).getItem(0).getTitle());
		assertEquals(bob, ((Person) tapAndView(friendMap, 0).getSerializableExtra("person")).getId());

		List<Person> people = WebService.getInstance().getPeople(here[0], here[1], true, null);
		// "allowZoom" lets people who are not friends be shown and makes the map clickable.
		Intent intent = new Intent().putExtra("details", new ArrayList<Person>(people)).putExtra("allowZoom", "1");
		ViewMap peopleMap = Robolectric.buildActivity(ViewMap.class, intent).setup().get();
		assertTrue(map(peopleMap).isClickable());
		// The returned list holds one person, Bob.
		assertEquals(1, markers(peopleMap).size());
		Intent person = tapAndView(peopleMap, 0);
		assertEquals(ViewPerson.class.getName(), person.getComponent().getClassName());
		assertEquals(bob, ((Person) person.getSerializableExtra("person")).getId());
	}
}
