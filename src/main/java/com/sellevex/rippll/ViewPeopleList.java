/*
 * Lists people near the user's current location, or the user's friends, behind two buttons that
 * act as tabs. The bold typeface on a button is the only record of which tab is selected, and
 * loadPeopleInBackground and showMap both read it back. onStart warns when MainWindow has no
 * location yet. Otherwise it reloads when the list is null or empty, or when the settings screen
 * was opened. A load shows a progress dialog and runs getPeople on a worker thread with latitude,
 * longitude and a friends flag. It stores the result, or null on an exception, and
 * completeLoadPeople refills the adapter on the UI thread. The map button passes the whole list
 * on, and tapping a row opens that person.
 */
package com.sellevex.rippll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevex.rippll.activities.PeopleSettings;
import com.sellevex.rippll.activities.StandardMenuListActivity;
import com.sellevex.rippll.activities.ViewMap;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ViewPeopleList extends StandardMenuListActivity {

	private List<Person> people;
	private PersonAdapter adapter;
	private Button peopleButton;
	private Button friendsButton;
	/**
	 * Set when the settings screen is opened so the next onStart reloads with whatever settings
	 * were saved there.
	 */
	private boolean settingsChanged;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.peoplelist_view);
		this.people = new ArrayList<Person>();
		this.adapter = new PersonAdapter(this, R.layout.person_row, people);
		this.setListAdapter(this.adapter);
		Button settingsButton = (Button)this.findViewById(R.id.PeopleListSettingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
				settingsChanged = true;
				final Intent intent = new Intent(ViewPeopleList.this, PeopleSettings.class);
				startActivity(intent);	
			}
		});
		Button buttonMap = (Button)this.findViewById(R.id.PeopleListMapButton);
		buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
				showMap();
			}
		});
		peopleButton = (Button)this.findViewById(R.id.PeopleListPeopleButton);
		friendsButton = (Button)this.findViewById(R.id.PeopleListFriendsButton);
		// The people tab starts selected, so the first load fetches nearby people rather than
		// friends.
		peopleButton.setTypeface(Typeface.DEFAULT_BOLD);
        friendsButton.setTypeface(Typeface.DEFAULT);
		peopleButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
				// Tapping the tab that is already bold does nothing, so only a real switch
				// triggers a reload.
				if (!peopleButton.getTypeface().isBold()) {
					peopleButton.setTypeface(Typeface.DEFAULT_BOLD);
					friendsButton.setTypeface(Typeface.DEFAULT);
					loadPeople();
				}
			}
		});
		friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
				if (!friendsButton.getTypeface().isBold()) {
					// The switch to friends goes through showFriends, which requires a logged-in
					// user before it changes the tabs.
					showFriends();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		UserInterfaceUtils.createStandardMenu(menu);
		return true;
	}

	public void showMap() {
        Intent intent = new Intent(this, ViewMap.class);
        // The current people list is passed whole to the map screen as a serializable extra.
        intent.putExtra("details", (Serializable)people);
        if (friendsButton.getTypeface().isBold()) {
        	// allowZoom is sent only while the friends tab is selected.
        	intent.putExtra("allowZoom", "1");	
        }
        startActivity(intent);			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The screen finishes before the item is handled, so it closes whichever menu item is
		// chosen; returning true marks the selection as consumed.
		this.finish();
		UserInterfaceUtils.standardMenuResponse(item, this);
		return true;
	}

	public void showFriends() {
		if (!UserInterfaceUtils.showLoginIfNotLoggedIn(ViewPeopleList.this))	{
			// The tabs are flipped before loading because loadPeopleInBackground reads the friends
			// button's typeface to choose the list.
			peopleButton.setTypeface(Typeface.DEFAULT);
	        friendsButton.setTypeface(Typeface.DEFAULT_BOLD);
			this.loadPeople();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (MainWindow.getUserLocation() == null) {
			Toast.makeText(ViewPeopleList.this, "Could not locate you yet, please try again later.", Toast.LENGTH_LONG).show();
		} else {
			// A null list covers a failed earlier load. The flag is cleared right after the load
			// is started, not after it finishes, because loading runs on its own thread.
			if (this.people == null || this.people.isEmpty() || this.settingsChanged) {
				this.loadPeople();
				this.settingsChanged = false;
			}
		}
	}

	private ProgressDialog progressDialog;

	private void loadPeople() {
		this.progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving people ...", true);
		Thread thread = new Thread(new Runnable() {
            @Override
			public void run() {
				ViewPeopleList.this.loadPeopleInBackground();
			}
		});
		thread.start();
	}
	
	private void loadPeopleInBackground() {
		try {
			// If the location has become null here, people keeps its previous value and
			// completeLoadPeople still runs, re-adding the old rows and closing the dialog.
			if (MainWindow.getUserLocation() != null) {
                boolean friendListRequested = friendsButton.getTypeface().isBold();
                this.people = WebService.getInstance().getPeople(MainWindow.getUserLocation().getLatitude(),
						MainWindow.getUserLocation().getLongitude(), friendListRequested, this);
			}
		} catch (Exception ex) {
			this.people = null;
		}
		this.runOnUiThread(this.completeLoadPeople);
	}
	
	private Runnable completeLoadPeople = new Runnable() {
        @Override
		public void run() {
			adapter.clear();
			if (people != null && people.size() > 0) {
				for(Person p : people) {
					adapter.add(p);
				}
			}
			// Only null shows the error toast; an empty result just leaves the list blank.
			if (people == null) {
				Toast.makeText(ViewPeopleList.this, "Could not retrieve people, please try again later.", Toast.LENGTH_LONG).show();
			}
			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
		}
	};
		
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight into people, which completeLoadPeople copied into the adapter
        // in the same order.
        Person o = this.people.get(position);
        // The target screen class comes from IntentResolver, and the chosen person is passed as
        // the "person" extra.
        Intent intent = new Intent(this, IntentResolver.getInstance().getViewPersonClass());
		intent.putExtra("person", o);
		startActivity(intent);	
    }

	private class PersonAdapter extends ArrayAdapter<Person> {

		private List<Person> items;

		public PersonAdapter(Context context, int textViewResourceId, List<Person> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.person_row, null);
			}
			Person o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				ImageView image = (ImageView) v.findViewById(R.id.icon);
				TextView distanceText = (TextView) v.findViewById(R.id.PeopleListDistance);
				TextView lastCheckinText = (TextView) v.findViewById(R.id.PeopleListLastCheckin);
				// The stock icon is set first so a recycled row does not keep the previous
				// person's picture before this person's thumbnail fetch is started.
				image.setImageDrawable(getResources().getDrawable(R.drawable.icon));
				DrawableManager.fetchDrawableOnThread(o.getThumbnailUrl(), image);
				if (tt != null) {
					tt.setText(o.getFirstName());
				}                            
				if (bt != null) {
					bt.setText(o.getLastCheckInLocation());
				}
				// Distance is shown only when the view exists and the user's location is known.
				// The value from distanceBetween is multiplied by 1000 before distanceString
				// formats it.
				if (distanceText != null && MainWindow.getUserLocation() != null) {
					double d = UserInterfaceUtils.distanceBetween(MainWindow.getUserLocation().getLatitude(),
							MainWindow.getUserLocation().getLongitude(), o.getLatitude(), o.getLongitude()) * 1000;
					distanceText.setText(UserInterfaceUtils.distanceString(d));
				} else {
					distanceText.setText("");
				}
				// A person with no check-in date gets an empty field, so a recycled row does not
				// keep another person's time.
				if (lastCheckinText != null && o.getLastCheckInDate() != null) {
					lastCheckinText.setText(UserInterfaceUtils.timeAgoString(o.getLastCheckInDate()));
				} else {
					lastCheckinText.setText("");
				}
			}
			return v;
		}
	}
}
