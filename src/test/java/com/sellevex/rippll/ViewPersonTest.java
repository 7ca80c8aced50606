/*
 * Robolectric tests of the person screen, each opened through show with a Person fetched from
 * WebService by id. setUp registers Bob and then Me, so the tests act as Me looking at Bob, and
 * StandIn.login switches the acting user when Bob must act. Results that reach the web service
 * after a click are awaited with StandIn.waitFor before they are read, while button labels are
 * checked at once.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.sellevex.rippll.activities.ViewConversation;
import com.sellevex.rippll.activities.ViewMap;
import com.sellevex.rippll.activities.ViewPerson;
import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.webservice.WebService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPersonTest {

	/**
	 * Ids from StandIn.register, used to fetch people and to compare sender and target ids.
	 */
	private String me;
	private String bob;

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
		bob = StandIn.register("Bob", true, 51.5, -0.1);
		// The first test expects this motto on Bob's screen, so it relies on the logged-in user
		// being Bob here, before Me is registered.
		MainWindow.getLoggedInUser().setMotto("Cheers");
		WebService.getInstance().updateUser(MainWindow.getLoggedInUser(), null);
		me = StandIn.register("Me", false, 51.5, -0.1);
	}

	/**
	 * Each call fetches the Person again and runs a new screen through create, start and resume,
	 * so a later call shows changes such as a new friendship or picture.
	 */
	private ViewPerson show(String id) {
		Intent intent = new Intent().putExtra("person", WebService.getInstance().getPerson(id, null));
		return Robolectric.buildActivity(ViewPerson.class, intent).setup().get();
	}

	@Test
	public void showsThePersonWinksAndAsksToBeFriends() throws Exception {
		final ViewPerson view = show(bob);
		assertEquals("Bob Tester", ((TextView) view.findViewById(R.id.PersonName)).getText().toString());
		assertEquals("Cheers", ((TextView) view.findViewById(R.id.ViewPersonMotto)).getText().toString());
		assertEquals("?", ((TextView) view.findViewById(R.id.ViewPersonAge)).getText().toString());
		assertEquals("0 minutes ago", ((TextView) view.findViewById(R.id.ViewPersonLastCheckedIn)).getText().toString());
		// Messaging is off while the two are not friends; the same button is expected to be on
		// once they are.
		assertFalse(view.findViewById(R.id.ViewPersonMessageButton).isEnabled());

		view.findViewById(R.id.ViewPersonWinkButton).performClick();
		assertEquals("winked!", ((Button) view.findViewById(R.id.ViewPersonWinkButton)).getText().toString());
		// The label changes at once, but the wink reaches the service later, so the conversation
		// is polled until it holds a message; as the only one, index 0 is the wink.
		StandIn.waitFor(() -> !WebService.getInstance().getConversation(bob, null).isEmpty());
		Message wink = WebService.getInstance().getConversation(bob, null).get(0);
		assertEquals("wink", wink.getIconName());
		assertEquals(me, wink.getSenderId());

		// Bob asks first so that Me's click below makes the request mutual, after which Bob must
		// read back as a friend.
		StandIn.login(bob);
		WebService.getInstance().sendFriendRequest(me, null);
		StandIn.login(me);
		view.findViewById(R.id.ViewPersonFriendButton).performClick();
		assertEquals("Requested", ((Button) view.findViewById(R.id.ViewPersonFriendButton)).getText().toString());
		StandIn.waitFor(() -> WebService.getInstance().getPerson(bob, null).isFriend());

		// The first screen still holds the Person fetched before the friendship, so a new one is
		// opened to see the enabled message button.
		ViewPerson friend = show(bob);
		assertTrue(friend.findViewById(R.id.ViewPersonMessageButton).isEnabled());
		assertFalse(friend.findViewById(R.id.ViewPersonFriendButton).isEnabled());
		friend.findViewById(R.id.ViewPersonMessageButton).performClick();
		Intent conversation = shadowOf(friend).getNextStartedActivity();
		assertEquals(ViewConversation.class.getName(), conversation.getComponent().getClassName());
		// The conversation screen gets Bob's id as the intent action rather than an extra, while
		// the map screen below gets the whole Person under details.
		assertEquals(bob, conversation.getAction());
		friend.findViewById(R.id.ViewPersonMapButton).performClick();
		Intent map = shadowOf(friend).getNextStartedActivity();
		assertEquals(ViewMap.class.getName(), map.getComponent().getClassName());
		assertEquals(bob, ((Person) map.getSerializableExtra("details")).getId());
	}

	@Test
	public void moreInfoOpensWebPagesAndTheImageOpensFull() throws Exception {
		// This partner id is expected in the friend-list address opened from the more-info menu.
		MainWindow.partnerId = "1";
		ViewPerson view = show(bob);
		view.findViewById(R.id.ViewPersonMoreInfo).performClick();
		// After the more-info click, the context item with id 11 must be handled and start a
		// screen whose url extra holds Bob's id and the partner id.
		assertTrue(view.onContextItemSelected(new RoboMenuItem(11)));
		assertEquals("http://www.social-checkin.example/mobile/profile/FriendList.aspx?ID=" + bob + "&partnerID=1",
				shadowOf(view).getNextStartedActivity().getStringExtra("url"));

		StandIn.login(bob);
		// An empty temporary file is enough as Bob's picture; the screen is reopened as Me after
		// the upload so it has the image, and tapping it must show a popup.
		java.io.File picture = java.io.File.createTempFile("bob", ".jpg");
		WebService.getInstance().uploadProfileImage(picture.getPath());
		StandIn.login(me);
		ViewPerson withImage = show(bob);
		withImage.findViewById(R.id.ImageView01).performClick();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}
}
