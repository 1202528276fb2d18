// Stand-in for Google Play services maps' GoogleMap (play-services-maps renders through the Play services
// app, which these hosts lack): keeps the settings, listeners and camera the app sets; draws nothing.
package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

public class GoogleMap {
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private boolean indoorEnabled;
    private boolean buildingsEnabled;
    private float maxZoom = 21f;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLoadedCallback mapLoadedCallback;

    public UiSettings getUiSettings() { return uiSettings; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isIndoorEnabled() { return indoorEnabled; }
    public boolean setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; return true; }
    public boolean isBuildingsEnabled() { return buildingsEnabled; }
    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }
    public boolean setMapStyle(MapStyleOptions style) { return true; }
    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, maxZoom);
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    public Projection getProjection() {
        double span = 360.0 / Math.pow(2, cameraPosition.zoom);
        LatLng t = cameraPosition.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(Math.max(-90, t.latitude - span / 2), t.longitude - span / 2),
                new LatLng(Math.min(90, t.latitude + span / 2), t.longitude + span / 2))));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) { mapLoadedCallback = callback; }
    public void snapshot(SnapshotReadyCallback callback) { callback.onSnapshotReady(null); }
    public void clear() { }
}
