/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves:
 * only the members the app calls. No map is drawn; MapView keeps what it is told.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
