/*
 * Shows site pages in an embedded web view and sends some of their links to native screens
 * instead. onCreate installs a WebViewClient that passes every link the page follows to
 * interceptUrl, and compiles the two id patterns that method needs; onStart then loads the "url"
 * intent extra. interceptUrl either opens another screen and returns true so the web view stays
 * put, or returns false so the page loads as usual. For place and profile links it returns true at
 * once and settles the outcome later from a background thread.
 */
package com.sellevex.rippll.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellevex.rippll.IntentResolver;
import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;
import com.sellevex.rippll.webservice.WebService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewer extends StandardMenuActivity {
	
	/**
	 * Matched against the lowercased URL and compiled without flags, so its literal part must stay
	 * all lowercase; group 1 is the numeric id, e.g. ".../mobileprofile.aspx?id=42&tab=1" gives
	 * "42".
	 */
	Pattern userProfilePattern;
	/**
	 * Needs CASE_INSENSITIVE because its literal has capitals (PlaceMap, LocationID) while
	 * interceptUrl feeds it a lowercased URL; ".../placemap.aspx?locationid=7" yields "7".
	 */
	Pattern placeProfilePattern;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		WebView wv = (WebView)findViewById(R.id.webview);
		wv.setWebViewClient(new WebViewClient()
		{
			@Override
		     public boolean shouldOverrideUrlLoading(WebView view, String url)
		     {
				// True stops the web view from loading the URL itself; false lets it carry on.
				return interceptUrl(view, url);
		     }

		});
		userProfilePattern = Pattern.compile("http://www.appsite.example/mobile/mobileprofile.aspx\\?id=([0-9]+).*");
		placeProfilePattern = Pattern.compile("http://www.appsite.example/mobile/search/PlaceMap.aspx\\?LocationID=([0-9]+).*", Pattern.CASE_INSENSITIVE);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		WebView wv = (WebView)findViewById(R.id.webview);
		// Read on every start, so coming back to this screen reloads the URL the intent carried,
		// not the last page visited.
		String url = (String)getIntent().getExtras().get("url");
	    wv.loadUrl(url);
	}
	
	// Opens the native screens for known site pages instead of loading them in the web view;
	// place and profile links are looked up in the background, and their page loads when none is found
	public boolean interceptUrl(WebView view, String url)
	{
		// Compared exactly and case-sensitively, unlike the prefix checks below, which lowercase
		// the URL first.
		if (url.equals("http://www.appsite.example/mobile/MyProfile.aspx")) 
		{
			Intent intent = new Intent(this, EditUserProfile.class);
			finish();
			startActivity(intent);
			return true;
		} 
		else if (url.toLowerCase().startsWith("http://www.appsite.example/logout.aspx")) 
		{
			MainWindow.logoutUser();
			SharedPreferences settings = getSharedPreferences(MainWindow.APP_PREFERENCES, MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.remove(MainWindow.LOGGED_IN_USER);
	        editor.commit();
	        // Returning false lets the logout page still load once the stored login is removed.
	        return false;
		}
		else if (url.toLowerCase().startsWith("http://www.appsite.example/login.aspx")) 
		{
			Intent intent = new Intent(this, Login.class);
			finish();
			startActivity(intent);
			return true;
		}
		
		Matcher placeMatcher = placeProfilePattern.matcher(url.toLowerCase());
		Matcher userMatcher = userProfilePattern.matcher(url.toLowerCase());
		if (placeMatcher.matches()) 
		{
			final String id = placeMatcher.group(1);
			new Thread(new Runnable() {
				public void run()
				{
					// The lookup runs off the UI thread; its result comes back through
					// runOnUiThread because views and activity starts belong on the UI thread.
					final Place place = WebService.getInstance().getPlace(id, WebViewer.this);
					runOnUiThread(new Runnable() {
						public void run()
						{
							// When no place comes back, the original URL is loaded into the web
							// view as the fallback.
							if (place != null) 
							{
								Intent intent = new Intent(WebViewer.this, IntentResolver.getInstance().getViewPlaceClass() );
								intent.putExtra("place", place);
								finish();
								startActivity(intent);
							}
							else
								view.loadUrl(url);
						}
					});
				}
			}).start();
			// Returned before the lookup ends, so the current page stays shown until the
			// background result decides.
			return true;
		} 
		else if (userMatcher.matches()) 
		{
			final String id = userMatcher.group(1);
			new Thread(new Runnable() {
				public void run()
				{
					final Person person = WebService.getInstance().getPerson(id, WebViewer.this);
					runOnUiThread(new Runnable() {
						public void run()
						{
							if (person != null) 
							{
								Intent intent = new Intent(WebViewer.this, IntentResolver.getInstance().getViewPersonClass());
								intent.putExtra("person", person);
								startActivity(intent);
								finish();
							}
							else
								view.loadUrl(url);
						}
					});
				}
			}).start();
			return true;
		}
		
		return false;
	}
	

}
