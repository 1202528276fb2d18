/*
 * Extends the Google Maps MapView, exposing its controller, overlays and center through this
 * package's own types. It builds a new controller wrapper on each call, presents the overlay list
 * untyped, and converts the center into a MapCenter.
 */
package com.garvarix.passwallet.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;

import java.util.List;

public class MapView extends com.google.android.maps.MapView {

	public MapView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapControllerWrapper getControllerWrapper() {
		return new MapControllerWrapper(super.getController());
	}
	
	@SuppressWarnings("unchecked")
	public List<Object> getAllOverlays() {
		// The double cast returns the view's own overlay list, not a copy, so anything added
		// through it goes straight into the overlays without a type check.
		return (List<Object>) (List<?>) this.getOverlays();
	}

	@Override
	public MapCenter getMapCenter() {
		GeoPoint center = super.getMapCenter();
		// The values stay in GeoPoint's E6 form, degrees times 1,000,000: 51.5° latitude arrives
		// as 51500000.
		return new MapCenter(center.getLatitudeE6(), center.getLongitudeE6());
	}
}
