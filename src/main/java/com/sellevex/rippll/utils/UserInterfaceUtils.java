/*
 * Static UI helpers shared by the activities: a login gate, the standard five-item menu and its
 * click handler, a popup that shows a full image, launchers for in-app and external web pages, and
 * distance and elapsed-time formatting. The menu item ids 0 to 4 set in createStandardMenu are the
 * cases standardMenuResponse switches on. Its "Me", "Inbox" and "More" cases go through
 * showLoginIfNotLoggedIn first. The two number formatters are shared static state configured once
 * in the static initializer.
 */
package com.sellevex.rippll.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sellevex.rippll.IntentResolver;
import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.ViewInboxList;
import com.sellevex.rippll.activities.Login;
import com.sellevex.rippll.activities.WebViewer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class UserInterfaceUtils {

	/**
	 * This is the mean Earth radius in kilometres, which makes distanceBetween return kilometres.
	 */
	private static float R_KM = 6371;  
		
	private static NumberFormat metresFormatter = new DecimalFormat();
	private static NumberFormat milesFormatter  = new DecimalFormat();
	static {
		// Metres show as whole numbers and larger units with at most one decimal, e.g. 2414.016 m
		// gives "1.5mi".
		metresFormatter.setMaximumFractionDigits(0);
		milesFormatter.setMaximumFractionDigits(1);
	}
		
	/* Check whether the user is logged in, if not send them to the login page
	 */
	public static boolean showLoginIfNotLoggedIn(Context c) {
		// Returning true tells the caller the login screen was launched, so it should not go on.
		if (MainWindow.getLoggedInUser() == null) {
			Intent i = new Intent(c, Login.class);
		    c.startActivity(i);
		    return true;
		}
		return false;
	}
	
	/* Add the standard navigation menu */
	public static void createStandardMenu(Menu menu) {
		  
	  // These ids must match the cases in standardMenuResponse.
	  menu.add(0, 0, 0, "Home").setIcon(android.R.drawable.ic_menu_directions);	 
	  menu.add(0, 1, 0, "People").setIcon(android.R.drawable.ic_menu_compass);
 	  menu.add(0, 2, 0, "Me").setIcon(android.R.drawable.ic_menu_edit);	  
 	  menu.add(0, 3, 0, "Inbox").setIcon(android.R.drawable.ic_menu_send);	 
 	  menu.add(0, 4, 0, "More").setIcon(android.R.drawable.ic_menu_more);
	  
	}
	
	public static void showFullImage(final Activity a, View parentView, String fullImageUrl) {
		  
		  LayoutInflater layoutInflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  
		  View popupView = layoutInflater.inflate(R.layout.view_picture, null);
		  
		  // The popup is a fixed 300 × 300 pixels.
		  final PopupWindow popup = new PopupWindow(popupView, 300, 300);
		  
		  popup.setOutsideTouchable(false);
		  
		  // Returning false lets touches pass to the popup as normal, so with outside touches off
		  // it closes only through the close button.
		  popup.setTouchInterceptor(new OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {			
					return false;
			  }
			  
		  });
		  		  
		  ImageView imageView = (ImageView) popupView.findViewById(R.id.ViewPictureImage);
		  // Passing false loads full resolution, and the image appears when the background fetch
		  // finishes.
		  DrawableManager.fetchDrawableOnThread(fullImageUrl,imageView,false);	
		  
		  Button closeButton = (Button) popupView.findViewById(R.id.ViewImageCloseButton);
		  closeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {					
					popup.dismiss();
				}					  
		  });	  
		  
		  popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}
	
	/* Haversine distance between two coordinates, in kilometres */
	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
		  // 57.2958 is about 180/π, which converts degrees to radians.
		  double dLat = (lat2-lat1) / 57.2958;  
		  double dLon = (lon2-lon1) / 57.2958; 
		  double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(lat1/57.2958) * Math.cos(lat2/57.2958) * Math.sin(dLon/2) * Math.sin(dLon/2);  
		  // c is the central angle in radians. For two points one degree of latitude apart, a ≈
		  // 7.615e-5, c ≈ 0.017453 and the result is about 111.19 km.
		  double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));  
		  return R_KM * c;	
	}

	/* Return a formatted string describing the distance,
	 * in miles or metres
	 */
	public static String distanceString(double metres) {
	  String distanceStr;
	  // There are 1609.344 metres in a mile. Under a mile shows metres, e.g. 800.4 gives "800m",
	  // while 3218.688 gives "2mi".
	  if (metres < 1609.344) {
		  distanceStr = metresFormatter.format(metres) + "m";  	  
	  }
	  else {
		  distanceStr = (milesFormatter.format(metres/1609.344)) + "mi";
	  }
	  return distanceStr;	 
	}
	
	
	/* Handle returns from clicking on the standard menu  */
	public static void standardMenuResponse(MenuItem item, Activity a) {
		  // Ids not set by createStandardMenu fall through and do nothing.
		  switch (item.getItemId()) {
			  case 0:
				  // Return to the home screen
				  Intent homeIntent = new Intent(a, MainWindow.class);
				  a.startActivity(homeIntent);				
				  break;
			  case 1:
				  // Navigate to the people screen
				  Intent peopleTableIntent = new Intent(a, IntentResolver.getInstance().getPeopleTableClass());
			      a.startActivity(peopleTableIntent);
				  break;
			  case 2:
				  // Navigate to the me screen
				  if (!UserInterfaceUtils.showLoginIfNotLoggedIn(a)) {
					  // The partner id is appended as a query parameter.
					  UserInterfaceUtils.showWebviewInApp(a,"http://www.social-maps.example/mobile/mycontent/mycontent.aspx?partnerID=" + MainWindow.getPartnerId());		     
				  }
				  
			      break;
			  case 3:
				  // Navigate to the inbox
				  if (!UserInterfaceUtils.showLoginIfNotLoggedIn(a)) {
					  Intent inboxIntent = new Intent(a, ViewInboxList.class);
					  a.startActivity(inboxIntent);	
				  }		  
				  break;
			  case 4:
				  // Navigate to the more screen
				  if (!UserInterfaceUtils.showLoginIfNotLoggedIn(a)) {
					  UserInterfaceUtils.showWebviewInApp(a, "http://www.social-maps.example/mobile/more/more.aspx?partnerID=" + MainWindow.getPartnerId());
				  }		
				  
				  break;
		  }
	}
	
	
	public static void showWebviewInApp(Activity a, String url) {
		Intent webviewRequest = new Intent(a, WebViewer.class);
        webviewRequest.putExtra("url", url);
        a.startActivity(webviewRequest);
	}
	
	
	public static String distanceStringInKm(float metres) {
		  String distanceStr;
		  // The metre format is used below 1000, and kilometres above it with one decimal, e.g.
		  // 1260 gives "1.3km".
		  if (metres < 1000) {
			  distanceStr = metresFormatter.format(metres) + "m";  	  
		  }
		  else {
			  distanceStr = (milesFormatter.format(metres/1000.0)) + "km";
		  }
		  return distanceStr;	 
	}
	
	public static String getFullImageUrl(String baseUrl) {
		// Every "/photos/" is replaced, e.g. ".../photos/a.jpg" becomes ".../photos/full_a.jpg". A
		// URL without it is returned unchanged.
		return baseUrl.replace("/photos/", "/photos/full_");
	}

	public static void showWebsite(String url, Context a) {		
		// ACTION_VIEW hands the URL to another app that handles it, unlike showWebviewInApp, which
		// stays inside this app.
		Intent i = new Intent(Intent.ACTION_VIEW); 
		i.setData(Uri.parse(url)); 
		a.startActivity(i);
		
	}
	
	public static String timeAgoString(Date dateVal) {
		Date now =  new Date();
		// A date in the future gives a negative period, which falls into the minutes branch.
		long periodMillis = now.getTime() - dateVal.getTime();
				
		double minsAgo  = (periodMillis / (60.*1000.));
		
		// The int casts truncate. For example, 59.9 gives "59 minutes ago", 2000 minutes gives "33
		// hrs ago" (hours are used below 48 hours), and 4320 minutes gives "3 days ago".
		if (minsAgo < 60) {
			return String.valueOf((int)minsAgo) + " minutes ago";			
		}
		else if (minsAgo < 2880) {
			return String.valueOf((int)(minsAgo/60)) + " hrs ago";			
		}
		else {
			return String.valueOf((int)(minsAgo/1440)) + " days ago";			
		}
	
	}
	
}
