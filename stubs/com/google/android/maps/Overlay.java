/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): something shown on a MapView.
 */
package com.google.android.maps;

public abstract class Overlay {
}
