/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): no tiles are drawn;
 * the view keeps its overlays, centre, zoom and span.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoomLevel = 1;
	int latitudeSpan;
	int longitudeSpan;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	/**
	 * In this stub the argument is ignored, unlike the Maps library, where true shows the built-in
	 * zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getLatitudeSpan() {
		return latitudeSpan;
	}

	public int getLongitudeSpan() {
		return longitudeSpan;
	}
}
