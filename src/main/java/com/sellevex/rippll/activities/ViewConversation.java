/*
 * Shows the message thread with one person, whose id arrives as the intent's action string. The
 * user can send text, start a picture message, open the person's profile or delete the thread.
 * Each start loads the person and messages on a background thread, and a shared runnable then
 * refreshes the list on the UI thread. A timer repeats the load every 15 seconds until onStop
 * cancels it. The loader compares the fetched list with the previous one to decide whether to
 * redraw. Sends and deletes also run off the UI thread and finish through a UI-thread callback.
 */
package com.sellevex.rippll.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellevex.rippll.IntentResolver;
import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.webservice.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ViewConversation extends StandardMenuListActivity
{
	/**
	 * Built once in onCreate over the first messages list. It keeps that list object even after
	 * the messages field is replaced.
	 */
	private MessageAdapter adapter;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");

	private List<Message> messages = new ArrayList<Message>();
	/**
	 * True from onStart until the first load completes. It gates the one-time header setup and
	 * forces a list refresh.
	 */
	private boolean loadingNewConversation;
	private ProgressDialog progressDialog;
	private Person person;

	private Timer updateTimer;
	/**
	 * Set by the loader when the fetched list differs from the previous one, and read by
	 * completeLoadMessages.
	 */
	private boolean hadNewMessages;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_conversation);

		adapter = new MessageAdapter(this, R.layout.conversation_row, messages);
		setListAdapter(adapter);

		Button sendButton = (Button)findViewById(R.id.ViewConversationSendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendMessage();
			}
		});

		Button deleteButton = (Button)findViewById(R.id.ViewConversationDeleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteConversation();
			}
		});

		Button sendPicButton = (Button)findViewById(R.id.ViewConversationSendPicButton);
		sendPicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendPictureMessage();
			}
		});

		ImageView recipientImage = (ImageView)findViewById(R.id.ViewConversationRecipientImage);
		recipientImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				viewRecipient();
			}
		});
	}

	/**
	 * Does nothing until a load has set person.
	 */
	public void viewRecipient() {
		if (person != null) {
			Intent intent = new Intent(this, IntentResolver.getInstance().getViewPersonClass());
			intent.putExtra("person", person);
			startActivity(intent);
		}
	}

	/**
	 * Packs the typed text and both user ids into a Message for AddPicture. Nothing is sent here,
	 * and the text box is left as it is.
	 */
	public void sendPictureMessage() {
		if (person == null || MainWindow.getLoggedInUser() == null) {
			return;
		}
		Message message = new Message();
		message.setText(((TextView)findViewById(R.id.ViewConversationMessageText)).getText().toString());
		message.setSenderId(MainWindow.getLoggedInUser().getId());
		message.setRecipientUserId(person.getId());

		Intent intent = new Intent(this, AddPicture.class);
		intent.putExtra("data", message);
		startActivity(intent);
	}

	public void deleteConversation() {
		ProgressBar loadingSpinner = (ProgressBar)this.findViewById(R.id.ViewConversationSpinner);
		loadingSpinner.setVisibility(View.VISIBLE);

		Thread t = new Thread(new Runnable() {
			public void run()
			{
				deleteConversationInBackground();
			}
		});
		t.start();
	}

	public void deleteConversationInBackground() {
		// The screen closes once this call returns, whatever its outcome.
		WebService.getInstance().deleteConversation(getIntent().getAction(), this);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				completeDeleteConversation();
			}});
	}

	public void completeDeleteConversation() {
		ProgressBar loadingSpinner = (ProgressBar)this.findViewById(R.id.ViewConversationSpinner);
		loadingSpinner.setVisibility(View.INVISIBLE);

		finish();		
	}

	public void sendMessage()
	{
		String messageText = ((TextView)findViewById(R.id.ViewConversationMessageText)).getText().toString();

		// Empty text, a missing person or no logged-in user makes the click do nothing.
		if (!"".equals(messageText) && person != null && MainWindow.getLoggedInUser() != null) {
			ProgressBar loadingSpinner = (ProgressBar)this.findViewById(R.id.ViewConversationSpinner);
			loadingSpinner.setVisibility(View.VISIBLE);

			Thread t = new Thread(new Runnable() {
				public void run()
				{
					sendMessageInBackground();
				}
			});
			t.start();
		}
	}

	public void sendMessageInBackground()
	{
		final Message message = new Message();
		// The text box is read again here on the worker thread rather than passed in.
		// completeSendMessage clears it only afterwards.
		message.setText(((TextView)findViewById(R.id.ViewConversationMessageText)).getText().toString());
		message.setSenderId(MainWindow.getLoggedInUser().getId());
		message.setDateSent(new Date());

		WebService.getInstance().sendMessage(message, person.getId(), this);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				completeSendMessage(message);
			}});
	}

	public void completeSendMessage(Message message)
	{
		ProgressBar loadingSpinner = (ProgressBar)this.findViewById(R.id.ViewConversationSpinner);
		loadingSpinner.setVisibility(View.INVISIBLE);

		((TextView)findViewById(R.id.ViewConversationMessageText)).setText("");

		// The sent message goes to position 0 of the adapter's list, so it shows right away
		// without waiting for the next poll.
		adapter.insert(message, 0);
		adapter.notifyDataSetChanged();		
	}

	public void onStart()
	{
		super.onStart();

		loadingNewConversation = true;

		updateTimer = new Timer();
		// The first poll runs 15000 ms after start and then every 15000 ms. Each run calls
		// loadMessagesInBackground on the timer's own thread.
		updateTimer.schedule(new UpdateTask(), 15000, 15000);

		final String personId = getIntent().getAction();
		// Indeterminate dialog, dismissed at the end of completeLoadMessages, which runs after
		// every load, including timer loads.
		progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving messages ...", true);

		Thread t = new Thread(new Runnable() {
			public void run()
			{
				loadMessagesInBackground(personId);
			}
		});
		t.start();				
	}

	public void onStop() 
	{
		super.onStop();
		// Stops polling. A cancelled Timer can't take new tasks, which is why onStart creates a
		// fresh one each time.
		updateTimer.cancel();
	}

	/**
	 * Posted to the UI thread after every load, whether from onStart or from the timer.
	 */
	private Runnable completeLoadMessages = new Runnable() {
		public void run() {

			// Only update ui elements if this is the first time we've loaded messages
			if (loadingNewConversation) {
				if (person != null) {
					DrawableManager.fetchDrawableOnThread(person.getThumbnailUrl(), (ImageView)findViewById(R.id.ViewConversationRecipientImage));
					((TextView)findViewById(R.id.ViewConversationName)).setText(person.getFirstName() + " " + person.getLastName());
				}

				if (MainWindow.getLoggedInUser() != null) {
					DrawableManager.fetchDrawableOnThread(MainWindow.getLoggedInUser().getThumbnailUrl(), (ImageView)findViewById(R.id.ViewConversationSenderImage));
				}
			}

			// The list is rebuilt only on the first load or when the loader saw a change. A null
			// or empty fetch keeps the old rows but still notifies the adapter.
			if (loadingNewConversation || hadNewMessages) {
				if (messages != null && messages.size() > 0) {
					// clear empties the adapter's own list object before the fetched messages are
					// copied into it.
					adapter.clear();

					for (Message m : messages) {
						adapter.add(m);
					}
				}
				adapter.notifyDataSetChanged();
			}

			progressDialog.dismiss();
			loadingNewConversation = false;
		}
	};

	/**
	 * Synchronized on the activity, so the startup load and a timer load never overlap. For
	 * example, 5 old messages and 6 new ones give hadNewMessages true. Five and five whose first
	 * messages share sender and text give false, even if later messages changed.
	 */
	public synchronized void loadMessagesInBackground (String personId)
	{
		hadNewMessages = false;

		// Get the person for this conversation.
		person = WebService.getInstance().getPerson(personId, this);

		List<Message> newMessages = WebService.getInstance().getConversation(personId, this);

		// If either list is null, the comparison is skipped and hadNewMessages stays false, so
		// only a first load would redraw.
		if (newMessages != null && messages != null) {
			// Check if number of messages is the same. Assume not changed
			// if they are. If number is the same, check if first message is same.

			hadNewMessages = newMessages.size() != messages.size();

			if (!newMessages.isEmpty() && !messages.isEmpty()) {
				boolean firstMessageDifferent = !newMessages.get(0).getSenderId().equals(messages.get(0).getSenderId()) || 
						!newMessages.get(0).getText().equals(messages.get(0).getText());

				hadNewMessages = hadNewMessages || firstMessageDifferent;
			}			
		}

		// The field now points at the fetched list, which may be null. The adapter still holds its
		// own list.
		messages = newMessages;

		runOnUiThread(completeLoadMessages);
	}

	private class MessageAdapter extends ArrayAdapter<Message>
	{
		private List<Message> messages;

		public MessageAdapter(Context context, int textViewResourceId, List<Message> messages)
		{
			super(context, textViewResourceId, messages);
			this.messages = messages;
		}

		/**
		 * Rows are recycled through convertView. Both images are reset on every call, so a reused
		 * row never keeps an earlier message's picture or icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.conversation_row, null);
			}
			Message m = messages.get(position);
			if (m != null) {
				TextView dateTextView = (TextView)v.findViewById(R.id.ConversationMessageDate);
				TextView textTextView = (TextView)v.findViewById(R.id.ConversationMessageText);

				dateTextView.setText(dateFormat.format(m.getDateSent()));
				textTextView.setText(m.getText());

				ImageView messageImage = (ImageView)v.findViewById(R.id.ConversationImage);
				if (m.getImageUrl() != null && !"".equals(m.getImageUrl())) {
					DrawableManager.fetchDrawableOnThread(m.getImageUrl(), messageImage);
				} else {
					messageImage.setImageBitmap(null);
				}

				ImageView iconView = (ImageView)v.findViewById(R.id.ConversationMessageIcon);
				// Only the icon name wink, in any case, shows an emoticon.
				if ("wink".equalsIgnoreCase(m.getIconName())) {
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.emoticon_wink));
				} else {
					iconView.setImageBitmap(null);
				}

				// If this was sent by the current user then it is shown on the right, 
				// otherwise sent by recipient and should be shown on left.

				if (m.getSenderId().equals(MainWindow.getLoggedInUser().getId())) {
					// Padding is in pixels. Own messages get 10 on the right, and the other side's
					// get 10 on the left.
					dateTextView.setPadding(0, 0, 10, 0);
					dateTextView.setGravity(Gravity.RIGHT);

					textTextView.setPadding(0, 0, 10, 0);
					textTextView.setGravity(Gravity.RIGHT);
				} else {
					dateTextView.setPadding(10, 0, 0, 0);
					dateTextView.setGravity(Gravity.LEFT);

					textTextView.setPadding(10, 0, 0, 0);
					textTextView.setGravity(Gravity.LEFT);
				}

			}
			return v;
		}
	}

	/**
	 * Runs on the Timer's background thread and reloads with the same person id that onStart used.
	 */
	private class UpdateTask extends TimerTask
	{
		@Override
		public void run() {
			loadMessagesInBackground(getIntent().getAction());
		}
	}
}
