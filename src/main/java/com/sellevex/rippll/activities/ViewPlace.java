/*
 * Shows a place from the "place" extra: name, address, description, main image, a strip of photo
 * thumbnails and a strip of visitor images, with buttons for the map, check-in and adding a photo.
 * onCreate wires the buttons once; onStart refills every view from the extra, clearing both strips
 * first so repeat starts do not duplicate thumbnails. Check-in disables its button, calls the web
 * service on a new thread, then posts back to the UI thread to label the button "Checked!".
 */
package com.sellevex.rippll.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Place;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

public class ViewPlace extends StandardMenuActivity
{
	private Place place;
	
	private Button checkInButton;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.view_place);
		
		Button mapButton = (Button) findViewById(R.id.ViewPlaceMapButton);
		mapButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				viewMap();
			}
		});
		
		this.checkInButton = (Button) findViewById(R.id.ViewPlaceCheckInButton);
		this.checkInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				checkIn();	
			}
		});
		
		Button addPhoto = (Button) findViewById(R.id.ViewPlaceAddPhotoButton);
		addPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addPicture();
			}
		});
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		Intent intent = getIntent();
		Bundle details = intent.getExtras();
		
		this.place = (Place) details.get("place"); 

		((TextView) findViewById(R.id.PlaceViewName)).setText(this.place.getName());
		((TextView) findViewById(R.id.PlaceViewLocation)).setText(this.place.getAddress());
		String description = this.place.getDescription();
		// Null or empty descriptions show placeholder text rather than a blank field.
		if (description == null || "".equals(description)) description = "No description added yet.";
		((TextView) findViewById(R.id.ViewPlaceDescription)).setText(description);
		// Reset on each start so an earlier "Checked!" state does not carry over.
		this.checkInButton.setEnabled(true);
		this.checkInButton.setText("Check In");

		DrawableManager.fetchDrawableOnThread(this.place.getMainImage(), (ImageView) findViewById(R.id.PlaceViewImage));
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.ViewPlacePhotosLinearLayout);
		// Cleared first so each start rebuilds the strip instead of appending to it.
		layout.removeAllViews();
		if (this.place.getPhotos() != null) {
			// Each photo becomes a 60-by-60 button whose image loads on another thread; the final
			// loop variable lets its click listener open that same photo full size.
			for (final String photo : this.place.getPhotos()) {
				ImageButton photoView = new ImageButton(this);
				photoView.setMaxHeight(60);
				photoView.setMaxWidth(60);
				photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ViewGroup.LayoutParams costomLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The WRAP_CONTENT values are overwritten with fixed sizes, so every thumbnail
				// cell is 60 by 60 pixels.
				costomLayout.width = 60;
				costomLayout.height = 60;
				photoView.setLayoutParams(costomLayout);
				layout.addView(photoView);
				
				photoView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) {
						ViewPlace.this.showFullImage(photo); 
					}
				});
				
				DrawableManager.fetchDrawableOnThread(photo, photoView);
			}
		}

		layout = (LinearLayout) findViewById(R.id.ViewPlacesVisitorsLinearLayout);
		layout.removeAllViews();
		if (this.place.getVisitors() != null) {
			// Visitor images use the same 60-by-60 buttons, with no click handler attached.
			for (Place.Visitor visitor : this.place.getVisitors()) {
				ImageButton photoView = new ImageButton(this);
				photoView.setMaxHeight(60);
				photoView.setMaxWidth(60);
				photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ViewGroup.LayoutParams costomLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				costomLayout.width = 60;
				costomLayout.height = 60;
				photoView.setLayoutParams(costomLayout);
				layout.addView(photoView);
				
				DrawableManager.fetchDrawableOnThread(visitor.getVisitorUserImageUrl(), photoView);
			}
		}
	}
	
	public void showFullImage(String imageUrl)
	{
		UserInterfaceUtils.showFullImage(this, findViewById(R.id.ViewPlaceMainLayout), imageUrl);
	}
	
	public void viewMap()
	{
		Intent intent = new Intent(this, ViewMap.class); 
		// The map shows this place as one clickable marker, whose View action reopens a place
		// screen with it.
		intent.putExtra("details", this.place);
		startActivity(intent);
	}
	
	/**
	 * A true login check skips everything; otherwise the button is disabled before the thread
	 * starts, so repeat taps cannot start a second check-in.
	 */
	public void checkIn()
	{
		if (!UserInterfaceUtils.showLoginIfNotLoggedIn(this)) {
			this.checkInButton.setEnabled(false);
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					checkInInBackground();
				}
			}).start();
		}
	}
	
	/**
	 * Runs on the background thread; the label change must happen on the UI thread, hence
	 * runOnUiThread after the web service call returns.
	 */
	public void checkInInBackground()
	{
		WebService.getInstance().checkIn(this.place.getId(), this.place.getName(), false, this);
		
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() {
				completeCheckIn();			
			}
		});
	}
	
	public void completeCheckIn()
	{
		this.checkInButton.setText("Checked!");
	}
	
	public void addPicture()
	{
		Intent intent = new Intent(this, AddPicture.class);
		// AddPicture receives the place under the "data" key, not "place".
		intent.putExtra("data", this.place);
		startActivity(intent);
	}
}
