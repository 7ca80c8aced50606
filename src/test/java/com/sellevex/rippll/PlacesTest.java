/*
 * Exercises the places list, the place screen and the alternative londonbars place screen against
 * the web service that StandIn starts. setUp places the user at The Lamb, so distances and the
 * nearest-first order are measured from there. The list's Featured, All and Mine buttons switch
 * what is loaded. Mine and check-in require a logged-in user, otherwise the Login screen opens.
 * The place screen class that the list opens comes from IntentResolver, whose settings are shared
 * and are put back at the end of the test that changes them.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sellevex.rippll.activities.AddPicture;
import com.sellevex.rippll.activities.Login;
import com.sellevex.rippll.activities.ViewMap;
import com.sellevex.rippll.activities.ViewPerson;
import com.sellevex.rippll.activities.ViewPlace;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;
import com.sellevex.rippll.webservice.WebService;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Places list, a place, and the partner's place screen. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	/**
	 * The Lamb's {latitude, longitude}; the test user stands here.
	 */
	private static final double[] THE_LAMB = {51.5228, -0.1188};

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
		// Set after StandIn.setUp, which clears the location, so the list sorts by distance from
		// The Lamb.
		MainWindow.userLocation = StandIn.location(THE_LAMB[0], THE_LAMB[1]);
	}

	/**
	 * Reads the Place behind a row rather than the row's text.
	 */
	private static String name(ViewPlaceList list, int position) {
		return ((Place) list.getListAdapter().getItem(position)).getName();
	}

	@Test
	public void featuredAllAndMinePlacesNearestFirst() throws Exception {
		final ViewPlaceList list = Robolectric.buildActivity(ViewPlaceList.class).setup().get();
		// Featured is shown first and holds three places, The Lamb at distance 0 being first.
		StandIn.waitFor(() -> list.getListAdapter().getCount() == 3);
		assertEquals("The Lamb", name(list, 0));
		assertEquals("The Jerusalem Tavern", name(list, 1));
		assertEquals("The Churchill Arms", name(list, 2));
		// The distance is shown in metres with a thousands separator.
		assertEquals("1,063m", ((TextView) list.getListAdapter().getView(1, null, null)
				.findViewById(R.id.PlaceRowDistance)).getText().toString());

		list.findViewById(R.id.PlaceListAll).performClick();
		StandIn.waitFor(() -> list.getListAdapter().getCount() == 8);

		// Nobody is logged in yet, so Mine opens Login.
		list.findViewById(R.id.PlaceListMine).performClick();
		assertEquals(Login.class.getName(), StandIn.startedClass(list));

		// register logs Ann in.
		StandIn.register("Ann", false, THE_LAMB[0], THE_LAMB[1]);
		list.findViewById(R.id.PlaceListMine).performClick();
		// Ann has no places, and a count of 0 could hold before loading ends, so the test waits
		// for the loading dialog to close.
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list.getListAdapter().getCount());
		// After the check-in, the list switches to Featured and back so that Mine is loaded again.
		WebService.getInstance().checkIn("105", "The George Inn", false, null);
		list.findViewById(R.id.PlaceListFeatured).performClick();
		StandIn.waitFor(() -> list.getListAdapter().getCount() == 3);
		list.findViewById(R.id.PlaceListMine).performClick();
		StandIn.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("The George Inn", name(list, 0));

		shadowOf(list.getListView()).performItemClick(0);
		Intent place = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewPlace.class.getName(), place.getComponent().getClassName());
		// The clicked row's Place is passed under "place".
		assertEquals("105", ((Place) place.getSerializableExtra("place")).getId());
		list.findViewById(R.id.PlaceListMap).performClick();
		// The map receives the single listed place.
		assertEquals(1, ((List<?>) shadowOf(list).getNextStartedActivity().getSerializableExtra("details")).size());
	}

	/**
	 * Opens the given screen for a place fetched by id and passed under "place", as the list does.
	 */
	private <T extends Activity> T show(Class<T> screen, String placeId) {
		Intent intent = new Intent().putExtra("place", WebService.getInstance().getPlace(placeId, null));
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void placeChecksInAndShowsPhotosAndVisitors() throws Exception {
		String ann = StandIn.register("Ann", false, THE_LAMB[0], THE_LAMB[1]);
		// An empty temporary file is uploaded, giving place 106 one photo.
		WebService.getInstance().uploadPlaceImage(File.createTempFile("pub", ".jpg").getPath(), "106");

		final ViewPlace place = show(ViewPlace.class, "106");
		assertEquals("The Mayflower", ((TextView) place.findViewById(R.id.PlaceViewName)).getText().toString());
		assertEquals(1, ((ViewGroup) place.findViewById(R.id.ViewPlacePhotosLinearLayout)).getChildCount());
		((ViewGroup) place.findViewById(R.id.ViewPlacePhotosLinearLayout)).getChildAt(0).performClick();
		// Clicking a photo shows it in a popup window.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		place.findViewById(R.id.ViewPlaceCheckInButton).performClick();
		// The check-in runs in the background; the button reads "Checked!" once it is done.
		StandIn.waitFor(() -> "Checked!".equals(((Button) place.findViewById(R.id.ViewPlaceCheckInButton)).getText().toString()));
		Place stored = WebService.getInstance().getPlace("106", null);
		// Ann is added as the newest visitor of the place.
		assertEquals(ann, stored.getVisitors().get(stored.getVisitors().size() - 1).getVisitorUserId());
		Person me = WebService.getInstance().getPerson(ann, null);
		assertEquals("The Mayflower", me.getLastCheckInLocation());
		// Ann moves from The Lamb's position to the latitude of place 106, which the check-in
		// stores.
		assertEquals(51.5016, me.getLatitude(), 1e-4);

		place.findViewById(R.id.ViewPlaceAddPhotoButton).performClick();
		Intent addPicture = shadowOf(place).getNextStartedActivity();
		assertEquals(AddPicture.class.getName(), addPicture.getComponent().getClassName());
		// Add Photo passes the place to AddPicture under "data".
		assertEquals("106", ((Place) addPicture.getSerializableExtra("data")).getId());
		place.findViewById(R.id.ViewPlaceMapButton).performClick();
		assertEquals(ViewMap.class.getName(), StandIn.startedClass(place));
	}

	@Test
	public void checkInNeedsALogIn() throws Exception {
		// setUp leaves nobody logged in.
		ViewPlace place = show(ViewPlace.class, "101");
		place.findViewById(R.id.ViewPlaceCheckInButton).performClick();
		assertEquals(Login.class.getName(), StandIn.startedClass(place));
		// The button stays enabled, since no check-in started.
		assertTrue(place.findViewById(R.id.ViewPlaceCheckInButton).isEnabled());
	}

	@Test
	public void partnerPlaceScreenIsChosenByPropertiesAndOpensAVisitor() throws Exception {
		// Bob checks in at 107 while still logged in; Ann then becomes the logged-in user.
		String bob = StandIn.register("Bob", true, THE_LAMB[0], THE_LAMB[1]);
		WebService.getInstance().checkIn("107", "The Anchor", false, null);
		StandIn.register("Ann", false, THE_LAMB[0], THE_LAMB[1]);
		Properties properties = new Properties();
		properties.setProperty("viewPlaceClass", com.sellevex.rippll.activities.londonbars.ViewPlace.class.getName());
		// IntentResolver is shared by all tests, so the list now opens the londonbars screen.
		IntentResolver.getInstance().init(properties);
		try {
			final ViewPlaceList list = Robolectric.buildActivity(ViewPlaceList.class).setup().get();
			StandIn.waitFor(() -> list.getListAdapter().getCount() == 3);
			shadowOf(list.getListView()).performItemClick(0);
			Intent intent = shadowOf(list).getNextStartedActivity();
			assertEquals(com.sellevex.rippll.activities.londonbars.ViewPlace.class.getName(), intent.getComponent().getClassName());

			com.sellevex.rippll.activities.londonbars.ViewPlace place = show(com.sellevex.rippll.activities.londonbars.ViewPlace.class, "107");
			ViewGroup visitors = (ViewGroup) place.findViewById(R.id.ViewPlacesVisitorsLinearLayout);
			// The last child of the visitors layout is Bob, the only one checked in here.
			visitors.getChildAt(visitors.getChildCount() - 1).performClick();
			Intent person = shadowOf(place).getNextStartedActivity();
			assertEquals(ViewPerson.class.getName(), person.getComponent().getClassName());
			assertEquals(bob, ((Person) person.getSerializableExtra("person")).getId());

			place.findViewById(R.id.ViewPlaceCheckInButton).performClick();
			final Button checkIn = (Button) place.findViewById(R.id.ViewPlaceCheckInButton);
			// The button is disabled as soon as it is clicked, while the check-in is running.
			assertFalse(checkIn.isEnabled());
			StandIn.waitFor(() -> "Checked!".equals(checkIn.getText().toString()));
		} finally {
			// The default place screen is restored even when an assertion fails, so later tests
			// open ViewPlace again.
			properties.setProperty("viewPlaceClass", ViewPlace.class.getName());
			IntentResolver.getInstance().init(properties);
		}
	}
}
