/*
 * Stand-in for Google Play services' MapFragment (not served here; a map renderer is not
 * rebuilt): the fragment shows a plain list with one button per marker, and a click on a
 * button is a tap on that marker. getMapAsync hands the GoogleMap over once the view exists.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markers = new LinearLayout(getActivity());
        markers.setOrientation(LinearLayout.VERTICAL);
        ScrollView view = new ScrollView(getActivity());
        view.setBackgroundColor(0xFFE0F2F1);
        view.addView(markers);
        map = new GoogleMap(markers);
        for (OnMapReadyCallback callback : waiting)
            getMapAsync(callback);
        waiting.clear();
        return view;
    }
}
