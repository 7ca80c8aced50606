/*
 * Acts as the home screen, holding app-wide static state such as the logged-in user, last location
 * and address, partner id and a few settings. onCreate reads a raw properties resource, which also
 * configures the IntentResolver singleton, then sets web cookies and restores a saved user id from
 * preferences, fetching that person on a worker thread. It also starts location updates that feed
 * a background reverse-geocoding step, and wires the menu buttons. onStart stops the background
 * notifier service and schedules a 45 second timer that refreshes the user and shows toasts when
 * counts rise. The back key can restart that service before finishing.
 */
package com.sellevex.rippll;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.Toast;

import com.sellevex.rippll.activities.EditUserProfile;
import com.sellevex.rippll.activities.StandardMenuActivity;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.services.BackgroundNotifierService;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main window with the home menu buttons.
 *
 */
public class MainWindow extends StandardMenuActivity implements LocationListener
{		
	/////////////////////////////////////////////////////////
	//Static application level fields
	/////////////////////////////////////////////////////////
	
	/**
	 * Logged in User
	 */
	public static Person loggedInUser;
	/**
	 * Static, so it outlives a single activity instance; onStart creates it only while null, and
	 * onDestroy and logoutUser cancel it and set it back to null.
	 */
	private static Timer updateUserTimer;
	
	/**
	 * Partner Id from properties file
	 */
	public static String partnerId;
	
	/**
	 * Web service url from properties file
	 */
	public static String webServiceUrl;
	
	///////////////////////////////////////
	//Settings
	///////////////////////////////////////
	
	public static final String APP_PREFERENCES = "APP_PREFERENCES";
	
	/**
	 * The stored value is the user id as a string, and its presence is what makes onCreate restore
	 * a session.
	 */
	public static final String LOGGED_IN_USER = "loggedInUserId";
	
	/**
	 * Preference keys for the integer settings that onCreate copies into gender, lastCheckin and
	 * location.
	 */
	public static final String GENDER_KEY = "gender";
	public static final String LAST_CHECKIN_KEY = "lastCheckin";
	public static final String LOCATION_KEY = "location";
	
	/////////////////////////////////////////////////////////
	//Properties
	/////////////////////////////////////////////////////////

	/**
	 * Has a Home page and menu 
	 */
	public static boolean hasMenu = true;
	/**
	 * Set from the "hasRunInBackground" property; when false, the back key finishes without
	 * offering to start the background service.
	 */
	public static boolean hasRunInBackground = true;
	
	/**
	 * These defaults stay in place unless preferences hold the matching key, which onCreate
	 * checks.
	 */
	public static int gender = 0;
	public static int lastCheckin = 3;
	public static int location = 3;
	
	/*
	 * Location
	 */
	public static Location userLocation;
	/**
	 * Replaced only by a geocoder result, so a failed or empty lookup leaves the previous address
	 * in place.
	 */
	public static Address userAddress;

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		
		//choose layout
		int layout = getLayout();
		// Whatever layout getLayout returns must contain the button ids that setupInterface looks
		// up, or findViewById returns null there.
		setContentView(layout);

		//load properties
		loadProperties();
	
		
		// Runs after loadProperties because the cookie embeds partnerId, which is null until the
		// properties have been read.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager.getInstance().setCookie("http://www.mapsocial.example/", "SelleVexApplicationVersion=Android2;RIPPLL-RADAR-GENDER-SETTING=both;SelleVexPlatform2Point0=1;SelleVexPartnerID=" + partnerId);
		
		//is there a logged in user in preferences
		final SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		if(preferences.contains(LOGGED_IN_USER)){
			
			//load logged in user from preferences
			final String userId = preferences.getString(LOGGED_IN_USER, null);
			// getString defaults to null here, so a key present with no usable string value skips
			// the session restore.
			if(userId != null){
				//set cookie with user id
				CookieManager.getInstance().setCookie("http://www.mapsocial.example/", "SelleVexUID=" + userId
					+ ";SelleVexApplicationVersion=Android2;RIPPLL-RADAR-GENDER-SETTING=both;SelleVexPlatform2Point0=1;SelleVexPartnerID=" + partnerId);
				// The id is passed to WebService before the person is fetched, so the fetch below
				// already carries it.
				WebService.setUserId(userId);
				
				//get person from server
				new Thread(new Runnable() {
					@Override
					public void run() {
				
						// The network fetch runs off the UI thread, and each toast is posted back
						// with runOnUiThread because Toasts are shown from the UI thread.
						setLoggedInPerson(userId);
						if(loggedInUser !=null){
							if(loggedInUser.getFriendRequestsCount() > 0){
								runOnUiThread( new Runnable(){
									public void run() { 
										showToastFriends(); 
									} 
								});
							}
							if(loggedInUser.getNewMessageCount() > 0){
								runOnUiThread( new Runnable(){
									public void run() { 
										showToastMessages(); 
									} 
								});	
							}
						}
						
					}
				}).start();
				
				
			}
		}
		
		//get location
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both providers report at most once per 60000 ms (one minute) or per 200 metres of
		// movement, and both feed onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, (float) 200.0, this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, (float) 200.0, this);
		// The last GPS fix is preferred, with the network fix as a fallback; both can be null,
		// leaving userLocation null.
		userLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(userLocation == null)
			userLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// Geocoding can block on the network, so it runs on its own thread using whatever
		// userLocation holds at that moment.
		new Thread(new Runnable() {
			@Override
			public void run() {
		
				updateAddressInBackground();
			}
		}).start();
		
		
		setupInterface();
		
		// Each contains check keeps the static default when the key is absent.
		if(preferences.contains(GENDER_KEY)){
			gender = preferences.getInt(GENDER_KEY, gender);
		}
		if(preferences.contains(LAST_CHECKIN_KEY)){
			lastCheckin = preferences.getInt(LAST_CHECKIN_KEY, lastCheckin);
		}
		if(preferences.contains(LOCATION_KEY)){
			location = preferences.getInt(LOCATION_KEY, location);
		}		
	}
	
	/**
	 * Get home layout id
	 * @return layout id
	 */
	protected int getLayout(){
		// Subclasses can override this to use another home layout.
		return R.layout.main;
	}
	
	/*
	 * Load application properties from properties file
	 */
	protected void loadProperties(){
		
		// If reading the resource throws, the exception is only printed and IntentResolver.init is
		// skipped, so the default activity classes remain, partnerId and webServiceUrl read as
		// null, and both flags fall back to "1".
		Properties properties = new Properties();
		try {
			InputStream stream = getResources().openRawResource(R.raw.application);
			properties.load(stream);
			stream.close();
			IntentResolver.getInstance().init(properties);

		} catch (Exception e) {
			e.printStackTrace();
		}

		//partner id
		partnerId = properties.getProperty("partnerId");
		webServiceUrl = properties.getProperty("webServiceUrl");
		// Only the exact string "1" yields true; a value such as "true" gives false.
		hasMenu = "1".equals(properties.getProperty("hasMenu", "1"));
		hasRunInBackground = "1".equals(properties.getProperty("hasRunInBackground", "1"));
	}

	/**
	 * Show the user inbox
	 */
	public void showInbox(){
		
		//show login if not logged in
		if(!UserInterfaceUtils.showLoginIfNotLoggedIn(MainWindow.this)){
			// The inbox opens only when showLoginIfNotLoggedIn returns false.
			Intent intent = new Intent(MainWindow.this, ViewInboxList.class);
			startActivity(intent);
		}
	}
	
	/*
	 * Set up interface
	 */
	protected void setupInterface() {
		
		//inbox stuff
		Button inboxButton = ((Button)findViewById(R.id.Button01));
		inboxButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showInbox();
			}
		});

		//people list stuff
		Button peopleListButton = ((Button)findViewById(R.id.Button02));
		peopleListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The target class comes from IntentResolver, so a "peopleTableClass" property can
				// replace the default list activity.
				Intent intent = new Intent(MainWindow.this, IntentResolver.getInstance().getPeopleTableClass());
				startActivity(intent);
			}
		});
		
		//places list stuff
		Button placesListButton = ((Button)findViewById(R.id.Button03));
		placesListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Intent intent = new Intent(MainWindow.this, IntentResolver.getInstance().getPlacesTableClass());
				startActivity(intent);
			}
		});
		
		//edit profile
		Button editProfileButton = ((Button)findViewById(R.id.HomeEditProfile));
		editProfileButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(MainWindow.this, EditUserProfile.class);
				// loggedInUser is null while no user is logged in or while the startup fetch is
				// still running, in which case the extra is null.
				intent.putExtra("person", loggedInUser);
				startActivity(intent);
			}
		});

		//news feed button
		Button newsFeedButton = ((Button)findViewById(R.id.HomeShowNewsfeed));
		newsFeedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showNewsfeed();
			}
		});

		
	}
	
	/**
	 * Show newsfeed
	 */
	public void showNewsfeed(){
		// partnerId is appended as-is and reads as the text "null" if the properties did not set
		// it.
		UserInterfaceUtils.showWebviewInApp(MainWindow.this, "http://www.mapsocial.example/purpll/radar/Newsfeed.aspx?newsfilter=everyone&partnerID=" + partnerId);
	}	
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The notifier service is stopped whenever this screen starts; only the back-key dialog
		// starts it again.
		stopService(new Intent(this, BackgroundNotifierService.class));
		
		//if logged in, check in to update location
		if(loggedInUser != null && userLocation != null){
			// Checks in only when both a user and a location are known.
			WebService.getInstance().checkIn("", "", false, this);
		}
		
		//timer to update user
		if(updateUserTimer == null){
			updateUserTimer = new Timer();
			// The first run comes after 45000 ms and then every 45000 ms on the Timer's own
			// thread, so updateUser's network call stays off the UI thread; runs are skipped while
			// the window lacks focus.
			updateUserTimer.schedule(new TimerTask() {
				public void run() {
					if(hasWindowFocus())
						updateUser();
				}
			}, 45000, 45000);
		}

	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		// A cancelled java.util.Timer cannot schedule again, so the field is also nulled to let
		// the next onStart build a fresh one.
		if(updateUserTimer != null)
			updateUserTimer.cancel();
		updateUserTimer = null;
	}
	
	/**
	 * Update the logged in user 
	 */
	public void updateUser(){
		
		// The user before the refresh is kept to compare counts, e.g. 2 friend requests before and
		// 3 after triggers the friend toast, while 3 and 3 does not.
		Person originalUser = loggedInUser;
		if(originalUser != null){
			//refresh person from server
			Person user = WebService.getInstance().getPerson(originalUser.getId(), null);
			
			//update logged in user
			if(loggedInUser !=null && user != null){
				
				//determine if user has more friend requests or messages
				boolean showFriendToast = false;
				boolean showMessageToast = false;
				
				if(user.getFriendRequestsCount() > originalUser.getFriendRequestsCount())
					showFriendToast = true;
				if(user.getNewMessageCount() > originalUser.getNewMessageCount())
					showMessageToast = true;
				
				//update
				loggedInUser = user;
				
				//notifications
				if(showFriendToast){
					// The toast reads loggedInUser when it runs, so it shows the refreshed count,
					// e.g. "3 friend requests.".
					runOnUiThread( new Runnable(){
						public void run() { 
							showToastFriends(); 
						} 
					});
				}
				if(showMessageToast){
					runOnUiThread( new Runnable(){
						public void run() { 
							showToastMessages(); 
						} 
					});				
				}
			}
		}
	}
	
	/**
	 * Show a toast with friend requests message
	 */
	public void showToastFriends(){
		// Assumes loggedInUser is non-null; both callers check this before posting it.
		Toast.makeText(MainWindow.this, loggedInUser.getFriendRequestsCount() + " friend requests.", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Show a toast with new messages message
	 */
	public void showToastMessages(){
		Toast.makeText(MainWindow.this, loggedInUser.getNewMessageCount() + " new messages.", Toast.LENGTH_LONG).show();
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // With a user logged in and background running allowed, a dialog that cannot be cancelled
	    // decides whether to start the notifier service; both buttons finish the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (getLoggedInUser() != null)){
	    	
	    	//popup should we continue to get stuff that is going on in the background
	    	if(hasRunInBackground){
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("Notify you of new messages and nearby people in the background?")
		    	       .setCancelable(false)
		    	       .setPositiveButton("Yes, run in background", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   startService(new Intent(MainWindow.this, BackgroundNotifierService.class));
		    	                MainWindow.this.finish();
		    	           }
		    	       })
		    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                MainWindow.this.finish();
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
		    	// Returning true consumes the key, so the activity stays until a dialog button
		    	// finishes it.
		    	return true;
	    	}else{
	    		finish();
	    		// Returns false after finishing, so normal back handling also proceeds.
	    		return false;
	    	}
	    }
	    else
	    {
	    	//default behavior
	    	if(keyCode == KeyEvent.KEYCODE_BACK){
	    		// Without a logged-in user, back finishes directly.
	    		finish();
	    	}
	        return false;
	    }
	}
	
	////////////////////////////////////////////////
	//Location
	////////////////////////////////////////////////
	
	
	/**
	 * Called in background to update address when location changes
	 */
	public void updateAddressInBackground(){

		// Up to 5 results are requested but only the first is kept; any exception is printed and
		// leaves userAddress as it was.
		Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		try {
			if(userLocation != null){
				List<Address> addressList = geocoder.getFromLocation(userLocation.getLatitude(), userLocation.getLongitude(), 5);
				if(addressList!=null && addressList.size() > 0){
					userAddress = addressList.get(0);			
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Each fix replaces userLocation and starts a separate geocoding thread, so several
		// lookups can overlap and the last to finish sets userAddress.
		userLocation = location;
		new Thread(new Runnable() {
			@Override
			public void run() {
		
				updateAddressInBackground();
			}
		}).start();		
	}

	/*
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	/*
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {
		
	}

	/*
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}


	/**
	 * Get last known user location
	 * @return location
	 */
	public static Location getUserLocation() {
		return userLocation;
	}
	
	/**
	 * Get last known user address
	 * @return address
	 */
	public static Address getUserAddress() {
		return userAddress;
	}
	
	/*
	 * get logged in user
	 */
	public static Person getLoggedInUser(){
		return loggedInUser;
	}
	
	/*
	 * Log out the current user
	 */
	public static void logoutUser(){
		// Clearing the user and cancelling the timer stops periodic refreshes until onStart
		// creates a new timer.
		loggedInUser = null;
		WebService.refreshCookies();
		if(updateUserTimer != null)
			updateUserTimer.cancel();
		updateUserTimer = null;
	}
	
	/**
	 * Sets the WebService user id, then fetches the person; on a null result loggedInUser keeps
	 * its earlier value, which is what is returned, possibly null. On success the cookie gains the
	 * user's id and WebService refreshes its cookies.
	 */
	public static Person setLoggedInPerson(String userId){
		WebService.setUserId(userId);
		Person person = WebService.getInstance().getPerson(userId, null);
		if(person != null){
			loggedInUser = person;
			CookieManager.getInstance().setCookie("http://www.mapsocial.example/", "SelleVexUID=" + loggedInUser.getId() 
					+ ";SelleVexApplicationVersion=Android2;RIPPLL-RADAR-GENDER-SETTING=both;SelleVexPlatform2Point0=1;SelleVexPartnerID=" + partnerId);
			WebService.refreshCookies();
		}		
		return loggedInUser;
	}
	
	/**
	 * Get the partner id from the application properties file 
	 * @return the partner id
	 */
	public static String getPartnerId(){
		return partnerId;
	}
}
