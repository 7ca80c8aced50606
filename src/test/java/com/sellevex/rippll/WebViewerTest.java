/*
 * Robolectric tests of WebViewer, which loads the address in its url extra and lets its
 * WebViewClient decide which links the web view may load. follow asks that client directly: false
 * means the page loads normally, true means the app took the link and may open one of its own
 * screens. Place and profile links need a WebService lookup, so those cases wait until the viewer
 * finishes or the link is loaded after all; one test points the service at a socket that never
 * answers to check that the lookup does not hold the caller.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellevex.rippll.activities.EditUserProfile;
import com.sellevex.rippll.activities.Login;
import com.sellevex.rippll.activities.ViewPerson;
import com.sellevex.rippll.activities.ViewPlace;
import com.sellevex.rippll.activities.WebViewer;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {

	/**
	 * Base of every address the tests load and follow.
	 */
	private static final String SITE = "http://www.appsite.example/";

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
	}

	private static WebViewer open(String url) {
		return Robolectric.buildActivity(WebViewer.class, new Intent().putExtra("url", url)).setup().get();
	}

	/** The page asks for the url: true when the app opened its own screen instead. */
	private static boolean follow(WebViewer viewer, String url) {
		// The client is taken from the shadow because the test calls it by hand instead of letting
		// the web view navigate.
		WebView web = (WebView) viewer.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		return client.shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void loadsThePageAndOpensNativeScreensForSiteLinks() throws Exception {
		WebViewer viewer = open(SITE + "mobile/more/more.aspx");
		WebView web = (WebView) viewer.findViewById(R.id.webview);
		assertEquals(SITE + "mobile/more/more.aspx", shadowOf(web).getLastLoadedUrl());
		// An ordinary site page is left to the web view.
		assertFalse(follow(viewer, SITE + "mobile/news.aspx"));

		String[] links = {SITE + "mobile/MyProfile.aspx", SITE + "Login.aspx?back=1"};
		String[] screens = {EditUserProfile.class.getName(), Login.class.getName()};
		// A fresh viewer for each link keeps one case's started screen apart from the next; the
		// link is the assertion message, naming the failing case.
		for (int i = 0; i < links.length; i++) {
			WebViewer page = open(SITE + "index.aspx");
			assertTrue(follow(page, links[i]));
			assertEquals(links[i], screens[i], StandIn.startedClass(page));
		}

		// place and profile links are looked up off the screen's thread; an unknown place's page loads as it is
		final WebViewer place = open(SITE + "index.aspx");
		// The link is expected to be taken at once, and the viewer finishes only after the lookup
		// has found place 103 and started its screen.
		assertTrue(follow(place, SITE + "mobile/search/PlaceMap.aspx?LocationID=103"));
		StandIn.waitFor(() -> place.isFinishing());
		assertEquals(ViewPlace.class.getName(), StandIn.startedClass(place));
		final String unknown = SITE + "mobile/search/PlaceMap.aspx?LocationID=999";
		final WebViewer missing = open(SITE + "index.aspx");
		// A place the lookup does not find is still taken at first, then loaded into the web view,
		// and no screen starts.
		assertTrue(follow(missing, unknown));
		StandIn.waitFor(() -> unknown.equals(shadowOf((WebView) missing.findViewById(R.id.webview)).getLastLoadedUrl()));
		assertNull(StandIn.startedClass(missing));

		String bob = StandIn.register("Bob", true, 51.5, -0.1);
		final WebViewer page = open(SITE + "index.aspx");
		// The id parameter is read even with another parameter after it; the started screen gets
		// the fetched Person under person.
		assertTrue(follow(page, SITE + "mobile/mobileprofile.aspx?id=" + bob + "&x=1"));
		StandIn.waitFor(() -> page.isFinishing());
		Intent person = shadowOf(page).getNextStartedActivity();
		assertEquals(ViewPerson.class.getName(), person.getComponent().getClassName());
		assertEquals(bob, ((Person) person.getSerializableExtra("person")).getId());
	}

	@Test
	public void placeLinkDoesNotHoldTheScreenWhileTheServiceIsSlow() throws Exception {
		// Port 0 picks a free port, and the service address is pointed at it for this test.
		final ServerSocket silent = new ServerSocket(0); // takes the connection and never answers
		MainWindow.webServiceUrl = "http://localhost:" + silent.getLocalPort() + "/";
		final WebViewer page = open(SITE + "index.aspx");
		final String link = SITE + "mobile/search/PlaceMap.aspx?LocationID=103";
		// Closes the socket after two seconds, so a lookup that held the caller would end then and
		// fail the time check instead of hanging the test.
		Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 2, TimeUnit.SECONDS);
		long start = System.currentTimeMillis();
		assertTrue(follow(page, link));
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Closing now makes the pending lookup fail, after which the viewer is expected to load
		// the place page itself.
		silent.close();
		StandIn.waitFor(() -> link.equals(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl()));
	}

	@Test
	public void logoutLinkLogsOut() throws Exception {
		String me = StandIn.register("Me", false, 51.5, -0.1);
		ActivityController<MainWindow> main = Robolectric.buildActivity(MainWindow.class).setup();
		// Stores Me as the logged-in user in the preferences the logout link is expected to clear.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString(MainWindow.LOGGED_IN_USER, me).commit();
		WebViewer viewer = open(SITE + "index.aspx");
		// The logout page still loads in the web view, but both the in-memory logged-in user and
		// the stored one must be gone.
		assertFalse(follow(viewer, SITE + "Logout.aspx"));
		assertNull(MainWindow.getLoggedInUser());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
				.contains(MainWindow.LOGGED_IN_USER));
		main.destroy();
	}
}
