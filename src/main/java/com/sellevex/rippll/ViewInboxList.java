/*
 * Shows the logged-in user's received or sent messages in a list, chosen by a radio group. A load
 * starts in onStart, but only when the login helper returns false, and again on every radio
 * change. loadMessages shows a blocking progress dialog and starts a worker thread. The worker
 * picks the web service call from the checked radio button and stores the result in messages, or
 * null on any exception. It then posts completeLoadMessages to the UI thread, which refills the
 * adapter, warns on failure and closes the dialog. Tapping a row opens the conversation with that
 * message's sender.
 */
package com.sellevex.rippll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevex.rippll.activities.StandardMenuListActivity;
import com.sellevex.rippll.activities.ViewConversation;
import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewInboxList extends StandardMenuListActivity {

	private List<Message> messages;
	private MessageAdapter adapter;
	/**
	 * Formats each row's send date as an abbreviated month, two-digit day, four-digit year and
	 * 24-hour time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_messages);
		this.messages = new ArrayList<Message>();
		this.adapter = new MessageAdapter(this, R.layout.message_row, messages);
		this.setListAdapter(this.adapter);
		RadioGroup radioGroup = (RadioGroup)this.findViewById(R.id.ViewMessagesRadio);
		// Any change of the checked button reloads, so switching between received and sent always
		// fetches fresh data from the service.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				loadMessages();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!UserInterfaceUtils.showLoginIfNotLoggedIn(ViewInboxList.this))	{
			this.loadMessages();
		}
	}	

	/**
	 * Set by each loadMessages call and dismissed by completeLoadMessages, so each load closes the
	 * dialog it opened.
	 */
	private ProgressDialog progressDialog;

	private void loadMessages() {
		this.progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving Messages ...", true);
		Thread thread = new Thread(new Runnable() {
            @Override
			public void run() {
				ViewInboxList.this.loadMessagesInBackground();
			}
		});
		thread.start();
	}
	
	private void loadMessagesInBackground() {
		try {
			RadioButton inboxButton = (RadioButton)this.findViewById(R.id.ViewMessagesInbox);
			if (inboxButton.isChecked()) {
				// Which list is fetched depends only on whether the inbox button is checked at the
				// moment the worker runs.
				this.messages = WebService.getInstance().getInbox(MainWindow.getLoggedInUser().getId(), this);	
			} else {
				this.messages = WebService.getInstance().getSentMessages(MainWindow.getLoggedInUser().getId(), this);
			}
		} catch (Exception ex) {
			// A null list is the failure signal that completeLoadMessages turns into a toast.
			this.messages = null;
		}
		// The adapter and progress dialog are views, so the result is handed back to the UI thread
		// before they are touched.
		this.runOnUiThread(this.completeLoadMessages);
	}
	
	private Runnable completeLoadMessages = new Runnable() {
		@Override
		public void run() {
			adapter.clear();
			// An empty result leaves the list blank with no toast; only null, meaning an
			// exception, shows the error message.
			if (messages != null && messages.size() > 0) {
				for(Message m : messages) {
					adapter.add(m);
				}
			}
			if (messages == null) {
				Toast.makeText(ViewInboxList.this, "Could not retrieve messages, please try again later.", Toast.LENGTH_LONG).show();
			}
			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
		}
	};
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes messages directly, which works because completeLoadMessages copied
        // that list into the adapter in the same order.
        Message o = this.messages.get(position);
        Intent intent = new Intent(this, ViewConversation.class);
		// The sender id travels as the intent's action string rather than as an extra.
		intent.setAction(o.getSenderId());
		startActivity(intent);	
    }

	private class MessageAdapter extends ArrayAdapter<Message> {

		private List<Message> items;

		public MessageAdapter(Context context, int textViewResourceId, List<Message> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is; a new one is inflated only when the list has none to
			// hand back.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.message_row, null);
			}
			Message o = items.get(position);
			if (o != null) {
				TextView nameText = (TextView) v.findViewById(R.id.MessageRowName);
				TextView dateText = (TextView) v.findViewById(R.id.MessageRowDate);
				TextView messageText = (TextView) v.findViewById(R.id.MessageRowText);
				ImageView image = (ImageView) v.findViewById(R.id.icon);
				DrawableManager.fetchDrawableOnThread(o.getSenderThumbnailUrl(), image);
				nameText.setText(o.getSenderName());
				messageText.setText(o.getText());
				dateText.setText(dateFormat.format(o.getDateSent()));
				// Rows flagged with new messages get bold name and text, and others are reset to
				// normal because recycled rows may still be bold.
				nameText.setTypeface(o.isHasNewMessages() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				messageText.setTypeface(o.isHasNewMessages() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			}
			return v;
		}
	}
}
