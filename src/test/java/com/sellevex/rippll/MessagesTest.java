/*
 * Builds a small exchange before each test and checks it through ViewInboxList and
 * ViewConversation. Bob and Cat each send Ann a message, then Ann logs in, reads Cat's
 * conversation and sends Bob a message. The inbox then has two rows, with Cat's newest and read
 * and Bob's unread in bold, and the sent view has the one message to Bob. Rows are read by asking
 * the adapter for fresh views, and the service is queried directly to confirm what the screens
 * changed.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sellevex.rippll.activities.ViewConversation;
import com.sellevex.rippll.activities.ViewPerson;
import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.webservice.WebService;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Inbox, sent messages and conversations. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private String ann;
	private String bob;
	private String cat;

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
		ann = StandIn.register("Ann", false, 51.5, -0.1);
		bob = StandIn.register("Bob", true, 51.5, -0.1);
		StandIn.send("Hi Ann", ann);
		cat = StandIn.register("Cat", false, 51.5, -0.1);
		StandIn.send("Hello from Cat", ann);
		StandIn.login(ann);
		// Reading this conversation marks Cat's message read, which is why Cat's row is not bold.
		WebService.getInstance().getConversation(cat, null);
		StandIn.send("Hi Bob", bob);
	}

	private static String rowText(ListAdapter adapter, int position, int id) {
		// Passing a null convertView makes the adapter build a new row on each call.
		return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
	}

	private static boolean rowBold(ListAdapter adapter, int position) {
		// Unread rows are the ones whose name uses the bold default typeface.
		return ((TextView) adapter.getView(position, null, null).findViewById(R.id.MessageRowName)).getTypeface() == Typeface.DEFAULT_BOLD;
	}

	@Test
	public void inboxListsSendersWithUnreadInBoldAndOpensTheConversation() throws Exception {
		final ViewInboxList inbox = Robolectric.buildActivity(ViewInboxList.class).setup().get();
		// The inbox fills after setup returns, so the test waits for both rows.
		StandIn.waitFor(() -> inbox.getListAdapter().getCount() == 2);
		ListAdapter rows = inbox.getListAdapter();
		assertEquals("Cat Tester", rowText(rows, 0, R.id.MessageRowName));
		assertEquals("Hello from Cat", rowText(rows, 0, R.id.MessageRowText));
		assertEquals(false, rowBold(rows, 0));
		assertEquals("Bob Tester", rowText(rows, 1, R.id.MessageRowName));
		assertEquals(true, rowBold(rows, 1));

		shadowOf(inbox.getListView()).performItemClick(1);
		Intent conversation = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ViewConversation.class.getName(), conversation.getComponent().getClassName());
		// The conversation screen is given the other person's id as the intent action.
		assertEquals(bob, conversation.getAction());

		((RadioButton) inbox.findViewById(R.id.ViewMessagesSent)).setChecked(true);
		StandIn.waitFor(() -> inbox.getListAdapter().getCount() == 1);
		assertEquals("Bob Tester", rowText(inbox.getListAdapter(), 0, R.id.MessageRowName));
		assertEquals("Hi Bob", rowText(inbox.getListAdapter(), 0, R.id.MessageRowText));
		shadowOf(inbox.getListView()).performItemClick(0);
		assertEquals(bob, shadowOf(inbox).getNextStartedActivity().getAction());
		// Menu item 1 opens the people list.
		shadowOf(inbox).clickMenuItem(1);
		assertEquals(ViewPeopleList.class.getName(), StandIn.startedClass(inbox));
	}

	@Test
	public void conversationShowsNewestFirstSendsDeletesAndMarksRead() throws Exception {
		ActivityController<ViewConversation> controller = Robolectric.buildActivity(ViewConversation.class,
				new Intent().setAction(bob)).setup();
		final ViewConversation conversation = controller.get();
		// Newest first: Ann's "Hi Bob" is at 0 and Bob's message at 1.
		StandIn.waitFor(() -> conversation.getListAdapter().getCount() == 2);
		assertEquals("Bob Tester", ((TextView) conversation.findViewById(R.id.ViewConversationName)).getText().toString());
		assertEquals("Hi Bob", ((Message) conversation.getListAdapter().getItem(0)).getText());
		assertEquals(bob, ((Message) conversation.getListAdapter().getItem(1)).getSenderId());
		// Opening the conversation marks Bob's message read, so Ann's new message count drops to
		// 0.
		assertEquals(0, WebService.getInstance().getPerson(ann, null).getNewMessageCount());

		TextView text = (TextView) conversation.findViewById(R.id.ViewConversationMessageText);
		// Clicking with empty text sends nothing, so the count later goes from 2 to 3, not 4.
		conversation.findViewById(R.id.ViewConversationSendButton).performClick();
		text.setText("See you at eight");
		conversation.findViewById(R.id.ViewConversationSendButton).performClick();
		StandIn.waitFor(() -> conversation.getListAdapter().getCount() == 3);
		// The text field is cleared after a successful send.
		assertEquals("", text.getText().toString());
		List<Message> stored = WebService.getInstance().getConversation(bob, null);
		assertEquals(3, stored.size());
		assertEquals("See you at eight", stored.get(0).getText());

		conversation.findViewById(R.id.ViewConversationRecipientImage).performClick();
		Intent person = shadowOf(conversation).getNextStartedActivity();
		assertEquals(ViewPerson.class.getName(), person.getComponent().getClassName());
		assertEquals(bob, ((Person) person.getSerializableExtra("person")).getId());

		text.setText("Look at this");
		conversation.findViewById(R.id.ViewConversationSendPicButton).performClick();
		// The picture button does not send at once: it passes the typed text and the recipient in
		// a Message to the next screen.
		Message picture = (Message) shadowOf(conversation).getNextStartedActivity().getSerializableExtra("data");
		assertEquals("Look at this", picture.getText());
		assertEquals(bob, picture.getRecipientUserId());

		conversation.findViewById(R.id.ViewConversationDeleteButton).performClick();
		// Deleting finishes the screen and removes every message between the two people.
		StandIn.waitFor(() -> conversation.isFinishing());
		assertTrue(WebService.getInstance().getConversation(bob, null).isEmpty());
		// Pause and stop run the teardown part of the lifecycle before the test ends.
		controller.pause().stop();
	}

	@Test
	public void refreshRunsWhenThePersonCouldNotBeLoaded() throws Exception {
		// The action 0 is an id for which the test expects no person to load.
		ActivityController<ViewConversation> controller = Robolectric.buildActivity(ViewConversation.class, new Intent().setAction("0")).setup();
		Constructor<?> refresh = Class.forName(ViewConversation.class.getName() + "$UpdateTask").getDeclaredConstructor(ViewConversation.class);
		refresh.setAccessible(true);
		((TimerTask) refresh.newInstance(controller.get())).run();
		controller.pause().stop();
	}
}
