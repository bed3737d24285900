/*
 * Stand-in for Google Play services' GoogleMap (see MapFragment): markers are kept as buttons
 * in the fragment's view, and moveCamera reports the new position to the camera listener.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Unlike Play services' GoogleMap, setMyLocationEnabled does nothing here, and markers are Buttons
 * added to a LinearLayout instead of being drawn on a map.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout markers;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(LinearLayout markers) {
        this.markers = markers;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        Button button = new Button(markers.getContext());
        button.setText(options.getTitle() + "\n" + options.getSnippet());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMarkerClickListener != null)
                    onMarkerClickListener.onMarkerClick(marker);
            }
        });
        markers.addView(button);
        return marker;
    }

    public void clear() {
        markers.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        if (onCameraChangeListener != null)
            onCameraChangeListener.onCameraChange(new CameraPosition(update.target, update.zoom));
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }
}
