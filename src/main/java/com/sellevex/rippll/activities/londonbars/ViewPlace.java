/*
 * Shows one place, taken from the "place" intent extra, and offers map, check-in and add-photo
 * actions. onCreate wires the three buttons. onStart fills in the name, address, description and
 * main image, builds two rows of 60-pixel thumbnails (one for photos, one for visitors), and keeps
 * the place in a field that the action methods read. A check-in runs its web call on a worker
 * thread, then returns to the UI thread to mark the button as done. Images load through
 * DrawableManager, which is given each target view.
 */
package com.sellevex.rippll.activities.londonbars;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellevex.rippll.IntentResolver;
import com.sellevex.rippll.R;
import com.sellevex.rippll.activities.AddPicture;
import com.sellevex.rippll.activities.StandardMenuActivity;
import com.sellevex.rippll.activities.ViewMap;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

public class ViewPlace extends StandardMenuActivity 
{
	/**
	 * Set in onStart; viewMap, addPicture and the check-in methods read it, so they rely on
	 * onStart having run.
	 */
	private Place place;
	/**
	 * Kept as a field because checkIn disables it, completeCheckIn relabels it and onStart resets
	 * both.
	 */
	private Button checkInButton;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.londonbars_view_place);

		Button mapButton = (Button) findViewById(R.id.ViewPlaceMapButton);
		mapButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				viewMap();
			}

		});

		checkInButton = (Button) findViewById(R.id.ViewPlaceCheckInButton);
		checkInButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				checkIn();
			}

		});

		Button addPhotoButton = (Button) findViewById(R.id.ViewPlaceAddPhotoButton);
		addPhotoButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				addPicture();
			}

		});

	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// Filling the views here rather than in onCreate means every start redraws from the
		// intent's place.
		Place p = (Place) getIntent().getExtras().get("place");
		place = p;

		TextView name = (TextView) findViewById(R.id.PlaceViewName);
		name.setText(p.getName());

		TextView location = (TextView) findViewById(R.id.PlaceViewLocation);
		location.setText(p.getAddress());

		TextView description = (TextView) findViewById(R.id.ViewPlaceDescription);
		String des = p.getDescription();
		// Null and empty descriptions both show the placeholder text.
		if (des == null || "".equals(des))
		{
			des = "No description added yet.";
		}
		description.setText(des);

		// Reset on each start, undoing the disabled "Checked!" state left by an earlier check-in.
		checkInButton.setEnabled(true);
		checkInButton.setText("Check In");

		if (p.getMainImage() != null && !p.getMainImage().equals(""))
		{
			ImageView img = (ImageView) findViewById(R.id.PlaceViewImage);
			DrawableManager.fetchDrawableOnThread(p.getMainImage(), img);
		}

		LinearLayout photosLayout = (LinearLayout) findViewById(R.id.ViewPlacePhotosLinearLayout);
		// Cleared first because onStart can run again on the same activity, which would otherwise
		// append a second set of thumbnails.
		photosLayout.removeAllViews();
		if (p.getPhotos() != null) 
		{
			for (final String photo : p.getPhotos()) 
			{
				ImageButton ib = new ImageButton(this);
				ib.setMaxHeight(60);
				ib.setMaxWidth(60);
				ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// A fixed 60 by 60 pixel size replaces the WRAP_CONTENT values passed to the
				// constructor.
				ll.width = 60;
				ll.height = 60;
				ib.setLayoutParams(ll);

				photosLayout.addView(ib);

				ib.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View arg0) 
					{
						// The loop variable is final so each listener keeps its own photo URL.
						showFullImage( photo );
					}
				});

				DrawableManager.fetchDrawableOnThread(photo, ib);
			}
		}

		LinearLayout visitorsLayout = (LinearLayout) findViewById(R.id.ViewPlacesVisitorsLinearLayout);

		// Cleared for the same reason as the photo row.
		visitorsLayout.removeAllViews();
		if (p.getVisitors() != null) 
		{
			for (final Place.Visitor visitor : p.getVisitors()) 
			{
				ImageButton ib = new ImageButton(this);
				ib.setMaxHeight(60);
				ib.setMaxWidth(60);
				ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT);
				ll.width = 60;
				ll.height = 60;
				ib.setLayoutParams(ll);

				visitorsLayout.addView(ib);

				ib.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View arg0) 
					{
						// Opens the visitor's profile by id; viewPerson fetches the person before
						// starting that screen.
						viewPerson( visitor.getVisitorUserId() );
					}
				});

				DrawableManager.fetchDrawableOnThread(visitor.getVisitorUserImageUrl(), ib);
			}
		}

	}

	public void showFullImage(String imageUrl) 
	{
		View mainView = findViewById(R.id.ViewPlaceMainLayout);
		UserInterfaceUtils.showFullImage(this, mainView, imageUrl);
	}
	
	/**
	 * Calls the web service on the calling thread, here the click handler, and passes its result
	 * under the "person" key to the view-person class chosen by IntentResolver.
	 */
	public void viewPerson(String id)
	{
		Person personDetails = WebService.getInstance().getPerson( id, this );
		Intent personIntent = new Intent(this, IntentResolver.getInstance().getViewPersonClass());
		personIntent.putExtra("person", personDetails);
		startActivity(personIntent);
	}

	public void viewMap() 
	{
		final Intent intent = new Intent(this, ViewMap.class);
		intent.putExtra("details", place);
		startActivity(intent);
	}

	public void checkIn() 
	{
		// The check-in goes ahead only when the helper returns false; otherwise nothing more
		// happens here.
		if (!UserInterfaceUtils.showLoginIfNotLoggedIn(this))
		{
			// Disabled before the worker starts so repeated taps can't send more check-ins while
			// one is running.
			checkInButton.setEnabled(false);
			new Thread( new Runnable()
			{
				public void run()
				{
					checkInInBackground();
				}
			}).start();
		}
	}
	
	public void checkInInBackground()
	{
		WebService.getInstance().checkIn(place.getId(), place.getName(), false, this );
		// completeCheckIn changes a view, so it is posted back to the UI thread after the web call
		// returns.
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				completeCheckIn();
			}
		});
	}
	
	public void completeCheckIn()
	{
		checkInButton.setText("Checked!");
	}

	public void addPicture() 
	{
		Intent addPictureIntent = new Intent(this, AddPicture.class);
		// AddPicture gets the place under the "data" key, whereas ViewMap gets it under "details".
		addPictureIntent.putExtra("data", place);
		startActivity(addPictureIntent);
	}

}
