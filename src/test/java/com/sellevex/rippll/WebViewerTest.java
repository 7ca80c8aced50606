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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {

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
		WebView web = (WebView) viewer.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		return client.shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void loadsThePageAndOpensNativeScreensForSiteLinks() throws Exception {
		WebViewer viewer = open(SITE + "mobile/more/more.aspx");
		WebView web = (WebView) viewer.findViewById(R.id.webview);
		assertEquals(SITE + "mobile/more/more.aspx", shadowOf(web).getLastLoadedUrl());
		assertFalse(follow(viewer, SITE + "mobile/news.aspx"));

		String[] links = {SITE + "mobile/MyProfile.aspx", SITE + "Login.aspx?back=1",
				SITE + "mobile/search/PlaceMap.aspx?LocationID=103", SITE + "mobile/search/PlaceMap.aspx?LocationID=999"};
		String[] screens = {EditUserProfile.class.getName(), Login.class.getName(), ViewPlace.class.getName(), null};
		for (int i = 0; i < links.length; i++) {
			WebViewer page = open(SITE + "index.aspx");
			assertEquals(links[i], screens[i] != null, follow(page, links[i]));
			Intent intent = shadowOf(page).getNextStartedActivity();
			assertEquals(links[i], screens[i], intent == null ? null : intent.getComponent().getClassName());
		}

		String bob = StandIn.register("Bob", true, 51.5, -0.1);
		WebViewer page = open(SITE + "index.aspx");
		assertTrue(follow(page, SITE + "mobile/mobileprofile.aspx?id=" + bob + "&x=1"));
		Intent person = shadowOf(page).getNextStartedActivity();
		assertEquals(ViewPerson.class.getName(), person.getComponent().getClassName());
		assertEquals(bob, ((Person) person.getSerializableExtra("person")).getId());
		assertTrue(page.isFinishing());
	}

	@Test
	public void logoutLinkLogsOut() throws Exception {
		String me = StandIn.register("Me", false, 51.5, -0.1);
		ActivityController<MainWindow> main = Robolectric.buildActivity(MainWindow.class).setup();
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString(MainWindow.LOGGED_IN_USER, me).commit();
		WebViewer viewer = open(SITE + "index.aspx");
		assertFalse(follow(viewer, SITE + "Logout.aspx"));
		assertNull(MainWindow.getLoggedInUser());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
				.contains(MainWindow.LOGGED_IN_USER));
		main.destroy();
	}
}
