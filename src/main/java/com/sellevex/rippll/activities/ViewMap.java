/*
 * Shows one person, one place, or a list of either as pin markers on a map, reading the object
 * from the launching intent's "details" extra on each start. onStart clears the marker overlay and
 * the four selection fields, fills at most one of person, place, people or places, and centres the
 * map through showLocation; the list cases first compute a bounding box in setupPeople or
 * setupPlaces. Tapping a marker opens a dialog whose View button finishes this screen and opens
 * the matching detail screen, chosen by whichever selection field is non-null. Map clicking is
 * turned off for non-friends, and for person lists unless the intent carries "allowZoom".
 */
package com.sellevex.rippll.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sellevex.rippll.IntentResolver;
import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class ViewMap extends MapActivity
{
	private MapView mapView;
	private MapOverlay markerOverlay;
	/**
	 * At most one of people, person, place and places is non-null at a time, because onStart nulls
	 * all four before setting one; the marker dialog depends on this to pick the screen to open.
	 */
	private List<Person> people;
	private Person person;
	private Place place;
	private List<Place> places;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.map_view);
		
		mapView = (MapView) findViewById(R.id.MapView);
		mapView.setBuiltInZoomControls(true);
		
		// The overlay is created once and reused; onStart clears and refills it instead of adding
		// a new overlay on every start.
		markerOverlay = new MapOverlay(this);
		mapView.getOverlays().add(markerOverlay);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Intent intent = getIntent();
		Bundle details = intent.getExtras();
		// A null value leaves the earlier markers and fields as they were; any type other than
		// Person, Place or List clears them and adds no markers.
		Object detailsObject = details.get("details");
		
		if (detailsObject != null) {
			person = null;
			people = null;
			place = null;
			places = null;
			
			// Markers from an earlier start are removed before the new selection is drawn.
			markerOverlay.clear();
			
			if (detailsObject instanceof Person) {
				// Clicking starts disabled and is turned on only for friends; a non-friend is
				// still centred, at the fixed zoom of 14, because the two-argument showLocation
				// passes -1 spans.
				mapView.setClickable(false);
				person = (Person)detailsObject;
				
				showLocation(person.getLatitude(), person.getLongitude());
				
				if (person.isFriend()) {
					mapView.setClickable(true);
					// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and
					// truncated, for example 12.5 becomes 12500000.
					markerOverlay.addOverlay(new OverlayItem(new GeoPoint((int) (person.getLatitude() * 1E6), (int) (person.getLongitude() * 1E6)), person.getFirstName() + " " + person.getLastName(), ""));
				} else {
					Toast.makeText(this, "You can only zoom in on friends.", Toast.LENGTH_LONG).show();
				}
			} else if (detailsObject instanceof Place) {
				mapView.setClickable(true);
				place = (Place)detailsObject;
				
				showLocation(place.getLatitude(), place.getLongitude());
				markerOverlay.addOverlay(new OverlayItem(new GeoPoint((int) (place.getLatitude() * 1E6), (int) (place.getLongitude() * 1E6)), place.getName(), ""));
			} else if (detailsObject instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> objects = (List<Object>)detailsObject;
				// An empty list adds no markers and leaves the camera where it was; only the first
				// element's type decides whether the whole list is treated as people or as places.
				if (objects.size() > 0) {
					if (objects.get(0) instanceof Person) {
						mapView.setClickable(false);
						// Only the presence of the "allowZoom" key is checked; its value is
						// ignored.
						if (getIntent().getExtras().containsKey("allowZoom")) {
							mapView.setClickable(true);
						} else {
							Toast.makeText(this, "You can only zoom in on friends.", Toast.LENGTH_LONG).show();
						}
						people = (List<Person>)detailsObject;
						setupPeople(people);
					} else if (objects.get(0) instanceof Place) {
						mapView.setClickable(true);
						places = (List<Place>)detailsObject;
						setupPlaces(places);
					}
				}
			}
		}
	}

	/**
	 * Adds one marker per person and frames them all: it tracks the minimum and maximum latitude
	 * and longitude, centres on their midpoint and spans their range, each span floored at 0.1
	 * degrees. Example: latitudes 51.40 and 51.45 give a 0.05 range, raised to 0.1, centred on
	 * 51.425. The list must be non-empty because the bounds are seeded from element 0.
	 */
	private void setupPeople(List<Person> people)
	{
		double minLat = people.get(0).getLatitude();
		double minLon = people.get(0).getLongitude();
		double maxLat = people.get(0).getLatitude();
		double maxLon = people.get(0).getLongitude();
		
		for (Person p : people) {
			markerOverlay.addOverlay(new OverlayItem(new GeoPoint((int) (p.getLatitude() * 1E6), (int) (p.getLongitude() * 1E6)), p.getFirstName() + " " + p.getLastName(), ""));
			
			if (p.getLatitude() < minLat) {
				minLat = p.getLatitude();
			}
			
			if (p.getLatitude() > maxLat) {
				maxLat = p.getLatitude();
			}
			
			if (p.getLongitude() < minLon) {
				minLon = p.getLongitude();
			}
			
			if (p.getLongitude() > maxLon) {
				maxLon = p.getLongitude();
			}
		}
		
		// Without the 0.1 floor a single person, or several at one spot, would give a zero span
		// and showLocation would fall back to zoom 14 instead of zoomToSpan.
		double deltaLat = maxLat - minLat < 0.1 ? 0.1 : maxLat - minLat;
		double deltaLon = maxLon - minLon < 0.1 ? 0.1 : maxLon - minLon;
		
		double centreLat = (maxLat + minLat) / 2;
		double centreLon = (maxLon + minLon) / 2;

		showLocation(centreLat, centreLon, deltaLat, deltaLon);
	}

	/**
	 * Same bounds, 0.1-degree floor and midpoint logic as setupPeople, with markers labelled by
	 * place name; the list must likewise be non-empty.
	 */
	private void setupPlaces(List<Place> places)
	{
		double minLat = places.get(0).getLatitude();
		double minLon = places.get(0).getLongitude();
		double maxLat = places.get(0).getLatitude();
		double maxLon = places.get(0).getLongitude();
		
		for (Place p : places) {
			markerOverlay.addOverlay(new OverlayItem(new GeoPoint((int) (p.getLatitude() * 1E6), (int) (p.getLongitude() * 1E6)), p.getName(), ""));
		
			if (p.getLatitude() < minLat) {
				minLat = p.getLatitude();
			}
			
			if (p.getLatitude() > maxLat) {
				maxLat = p.getLatitude();
			}
			
			if (p.getLongitude() < minLon) {
				minLon = p.getLongitude();
			}
			
			if (p.getLongitude() > maxLon) {
				maxLon = p.getLongitude();
			}
		}
		
		double deltaLat = maxLat - minLat < 0.1 ? 0.1 : maxLat - minLat;
		double deltaLon = maxLon - minLon < 0.1 ? 0.1 : maxLon - minLon;
		
		double centreLat = (maxLat + minLat) / 2;
		double centreLon = (maxLon + minLon) / 2;

		showLocation(centreLat, centreLon, deltaLat, deltaLon);
	}

	/**
	 * Tells the maps framework that this screen displays a location; isRouteDisplayed below
	 * reports that no route is shown.
	 */
	@Override
	protected boolean isLocationDisplayed() 
	{
		return true;
	}

	@Override
	protected boolean isRouteDisplayed() 
	{
		return false;
	}

	/**
	 * Animates the camera to the point; when both spans are positive it zooms to fit them in
	 * microdegrees, otherwise it uses zoom level 14. Example: spans 0.1 and 0.2 become
	 * zoomToSpan(100000, 200000), while -1 spans select zoom 14.
	 */
	public void showLocation(double lat, double lon, double deltaLat, double deltaLon)
	{		
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	
		MapController con = mapView.getController();
		con.animateTo(point);
		if (deltaLat > 0 && deltaLon > 0) {
			con.zoomToSpan((int)(deltaLat * 1E6), (int)(deltaLon * 1E6));
		} else {
			con.setZoom(14);
		}
		
		// Requests a redraw so the map reflects the camera and the markers added before this call.
		mapView.invalidate();
	}
	
	public void showLocation(double lat, double lon)
	{
		showLocation(lat, lon, -1, -1);
	}
	
	/**
	 * Keeps markers in insertion order and draws each with the pin drawable anchored at its bottom
	 * centre, so the pin tip sits on the coordinate. A marker's index equals its position in
	 * people or places, because the setup methods add markers in list order, and onTap relies on
	 * that.
	 */
	class MapOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
		private Context context;
		
		public MapOverlay(Context context) 
		{
			super(boundCenterBottom(getResources().getDrawable(R.drawable.purple_pin)));
			this.context = context;
		}
		
		@Override
		protected OverlayItem createItem(int i) 
		{
			return overlays.get(i);
		}

		@Override
		public int size() 
		{
			return overlays.size();
		}
		
		/**
		 * Shows a dialog titled with the marker's label and snippet; View closes the map and opens
		 * a detail screen. The list fields are checked before the single ones, and the tapped
		 * index doubles as the list index.
		 */
		@Override
		protected boolean onTap(int index) 
		{
			final OverlayItem item = overlays.get(index);
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
				}
			});
			
			dialog.setPositiveButton("View", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					Intent intent;
					if (places != null) {
						Place place = places.get(index);
						intent = new Intent(ViewMap.this, IntentResolver.getInstance().getViewPlaceClass()); 
						intent.putExtra("place", place);
						// finish() is called before startActivity, so pressing back on the detail
						// screen does not return to this map.
						finish();
						startActivity(intent);
					} else if (people != null) {
						Person person = people.get(index);
						intent = new Intent(ViewMap.this, IntentResolver.getInstance().getViewPersonClass()); 
						intent.putExtra("person", person);
						finish();
						startActivity(intent);
					} else if (place != null) {
						intent = new Intent(ViewMap.this, IntentResolver.getInstance().getViewPlaceClass()); 
						intent.putExtra("place", place);
						finish();
						startActivity(intent);
					} else if (person != null) {
						intent = new Intent(ViewMap.this, IntentResolver.getInstance().getViewPersonClass()); 
						intent.putExtra("person", person);
						finish();
						startActivity(intent);
					}
					
				}
			});
			
			dialog.setTitle(item.getTitle());
			dialog.setMessage(item.getSnippet());
			dialog.show();
			
			return true;
		}

		/**
		 * populate must run after each change so the framework re-reads size() and createItem; a
		 * list of n items causes n populate calls.
		 */
		public void addOverlay(OverlayItem overlay) 
		{
		    overlays.add(overlay);
		    this.populate();
		}
		
		public void clear()
		{
			overlays.clear();
	
		}
	}
}
