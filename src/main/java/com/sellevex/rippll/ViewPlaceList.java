/*
 * Shows places near the user's location in a list, filtered by one of three toggle buttons, and
 * can open them on a map or one at a time. The bold typeface of the buttons is the only record of
 * the chosen filter. Each choose method bolds one button and reloads, and the background loader
 * reads which button is bold to pick the query type. Loading runs on a worker thread that replaces
 * the places field. It then posts completeLoadPlaces to the UI thread, which copies the result
 * into the adapter and dismisses the progress dialog that loadPlaces showed.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevex.rippll.activities.StandardMenuListActivity;
import com.sellevex.rippll.activities.ViewMap;
import com.sellevex.rippll.model.Place;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ViewPlaceList extends StandardMenuListActivity {
	private List<Place> places;
	private ProgressDialog progressDialog;
	private PlaceAdapter adapter;
	private Button allButton;
	private Button featuredButton;
	private Button mineButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placelist_view);
		
		Button mapButton = (Button) findViewById(R.id.PlaceListMap);
		mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showMap();
			}

		});
		allButton = (Button) findViewById(R.id.PlaceListAll);
		featuredButton = (Button) findViewById(R.id.PlaceListFeatured);
		mineButton = (Button) findViewById(R.id.PlaceListMine);
		
		allButton.setTypeface(Typeface.DEFAULT);
		// Featured starts selected, so the first load asks for the "editor" type.
		featuredButton.setTypeface(Typeface.DEFAULT_BOLD);
		mineButton.setTypeface(Typeface.DEFAULT);

		allButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				chooseAll();
			}

		});
		
		featuredButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				chooseFeatured();
			}

		});
		
		mineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				chooseMine();
			}

		});

		// The adapter keeps this list as its own; later loads assign a new list to places and copy
		// its items into the adapter with add.
		places = new ArrayList<Place>();
		adapter = new PlaceAdapter(this, R.layout.place_row, places);
		setListAdapter(adapter);
	}

	public void chooseAll() {
		// A bold typeface marks the current choice, so tapping the already selected button does
		// nothing and no reload starts.
		if (!allButton.getTypeface().isBold()) {
			allButton.setTypeface(Typeface.DEFAULT_BOLD);
			featuredButton.setTypeface(Typeface.DEFAULT);
			mineButton.setTypeface(Typeface.DEFAULT);
			loadPlaces();
		}
	}
	
	public void chooseFeatured() {
		if (!featuredButton.getTypeface().isBold()) {
			allButton.setTypeface(Typeface.DEFAULT);
			featuredButton.setTypeface(Typeface.DEFAULT_BOLD);
			mineButton.setTypeface(Typeface.DEFAULT);
			loadPlaces();
		}
	}
	
	public void chooseMine() {
		if (!mineButton.getTypeface().isBold()) {
			// The "mine" filter needs a signed-in user; when showLoginIfNotLoggedIn returns true,
			// the selection and the list stay as they were.
			if (!UserInterfaceUtils.showLoginIfNotLoggedIn(this)) {
				allButton.setTypeface(Typeface.DEFAULT);
				featuredButton.setTypeface(Typeface.DEFAULT);
				mineButton.setTypeface(Typeface.DEFAULT_BOLD);
				loadPlaces();
			}
		}
	}
	
	public void showMap() {
		Intent viewMap = new Intent(this, ViewMap.class);
		// ViewMap receives the places currently loaded, under the "details" key.
		viewMap.putExtra("details", (Serializable) places);
		startActivity(viewMap);
	}

	@Override
	public void onStart() {
		super.onStart();
		if(MainWindow.getUserLocation() == null) {
			Toast
			.makeText(this, "Could not locate you yet, please try again later.",
					Toast.LENGTH_LONG).show();
		}
		else {
			// Reloads only when nothing is loaded, so coming back to this screen after a
			// successful load keeps the list without a new request.
			if(places == null || places.isEmpty())
			loadPlaces();
		}
	}

	private void loadPlaces() {

		Thread thread = new Thread(new Runnable() {
			public void run() {
				loadPlacesInBackground();
			}
		});

		// The dialog is shown after the thread starts. This works because completion is posted to
		// the UI thread's queue and cannot run until this method returns, by which time
		// progressDialog is set.
		thread.start();

		progressDialog = ProgressDialog.show(this, "Please wait...",
				"Retrieving places ...", true);
	}

	private void loadPlacesInBackground() {
		// The location is checked again on the worker; posting completion even here still
		// dismisses the dialog.
		if (MainWindow.getUserLocation() == null) {
			runOnUiThread(completeLoadPlaces);
			return;
		}

		try {
			// The query type follows the bold button: "all" for all, "my" for mine, and otherwise
			// "editor" for featured. For example, after chooseMine, mineButton is bold, so type
			// becomes "my".
			String type = "editor";
			if( allButton.getTypeface().isBold()) {
				type = "all";
			} else if( mineButton.getTypeface().isBold()) {
				type = "my";
			}
			places = WebService.getInstance().getPlaces(MainWindow.getUserLocation().getLatitude(), MainWindow.getUserLocation().getLongitude(), type, this);
		} catch (Exception e) {
			// Null marks failure, which differs from an empty result: completeLoadPlaces shows the
			// error toast only for null, while an empty list just leaves the adapter empty.
			places = null;
		}
		runOnUiThread(completeLoadPlaces);
	}

	/**
	 * Runs on the UI thread as the single end point of every load, whether it succeeded or not.
	 */
	private Runnable completeLoadPlaces = new Runnable() {
		public void run() {
			adapter.clear();
			if (places != null && places.size() > 0) {
				for (Place d : places)
					adapter.add(d);
			}
			if (places == null) {
				Toast.makeText(ViewPlaceList.this, "Could not retrieve places, please try again later.", Toast.LENGTH_LONG).show();
			}
			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
		}
	};

	private class PlaceAdapter extends ArrayAdapter<Place> {

		private List<Place> items;

		public PlaceAdapter(Context context, int textViewResourceId,
				List<Place> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given and inflates place_row only for new rows.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.place_row, null);
			}
			Place p = items.get(position);
			if (p != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				TextView distance = (TextView) v.findViewById(R.id.PlaceRowDistance);
				ImageView image = (ImageView) v.findViewById(R.id.icon);
				// The default icon is set first, so a recycled row does not keep the previous
				// place's picture while the fetch is pending.
				image.setImageDrawable(getResources().getDrawable(R.drawable.icon));
				DrawableManager.fetchDrawableOnThread(p.getMainImage(), image);
				if (tt != null) {
					tt.setText(p.getName());
				}
				if (bt != null) {
					bt.setText(p.getAddress());
				}
				if(distance!=null && MainWindow.getUserLocation() != null) {
					// The result of distanceBetween is multiplied by 1000 before formatting, so a
					// result of 1.5 is passed to distanceString as 1500.
					distance.setText(UserInterfaceUtils.distanceString(UserInterfaceUtils.distanceBetween(MainWindow.getUserLocation().getLatitude(), MainWindow.getUserLocation().getLongitude(), p.getLatitude(), p.getLongitude())*1000));
				} else {
					distance.setText("");
				}
			} 
			return v;
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position indexes the places field, whose order matches the adapter rows
		// because each load copies places into the adapter in order.
		Place place = places.get(position);
		Intent viewPlace = new Intent(this, IntentResolver.getInstance().getViewPlaceClass());
		viewPlace.putExtra("place", place);
		startActivity(viewPlace);
	}
}
