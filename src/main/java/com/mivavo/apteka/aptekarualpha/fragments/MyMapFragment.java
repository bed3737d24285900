/*
 * Shows nearby pharmacies on a Google map and lets a marker pick one. Once the map is ready it
 * sets the camera and marker listeners, draws markers from the shared Utils.pharmacy_to_map list,
 * turns on the my-location layer and places the camera. A camera move more than 6000 m from the
 * last search point asks Utils.requestPharmacy for pharmacies around the new target, replaces the
 * shared list with the answer and redraws the markers. A marker click maps back to that pharmacy's
 * JSON, hands it to Utils.setSelectedPharmacy and, if it is accepted, flips the screen back.
 */
package com.mivavo.apteka.aptekarualpha.fragments;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMapFragment extends MapFragment {
    public MyMapFragment() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                this_util this_util = new this_util(map);
                this_util.setListeners();
                this_util.add_markers();
                map.setMyLocationEnabled(true);
                // Runs after the listeners are set. It stores the target as the last search point
                // before moving there, so the camera change from that move lies under 6000 m and
                // starts no request.
                this_util.set_position_camera();
            }
        });
    }

    /**
     * The flipper drops the map screen without telling this fragment; it leaves with its view, so
     * the layout can bring a new map next time.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // commitAllowingStateLoss lets the removal go through even when the detach comes
                // after the activity has saved its state, where commit would throw.
                getFragmentManager().beginTransaction().remove(MyMapFragment.this).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Holds the map, the marker-to-JSON table used by clicks, and the point of the last pharmacy
     * search.
     */
    class this_util{
        GoogleMap map;
        final Map<Marker, JSONObject> hashMap = new HashMap<Marker, JSONObject>();
        LatLng last_position_found_pharmacy;

        public this_util(GoogleMap map) {
            this.map = map;
        }

        public void setListeners(){
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // A target at exactly (0,0) is ignored, so a camera not yet placed starts no
                    // search.
                    double distance_shift = SphericalUtil.computeDistanceBetween(new LatLng(0,0),
                            cameraPosition.target);
                    if (distance_shift != 0) {
                        if(last_position_found_pharmacy==null){
                            last_position_found_pharmacy = new LatLng(0,0);
                        }
                        // Example: with the last point at (0,0), a target at (10,20) lies far
                        // beyond 6000 m, so a search runs. The target becomes the new last point
                        // before the answer arrives, which blocks repeat searches for small moves
                        // in the meantime.
                        if (SphericalUtil.computeDistanceBetween(last_position_found_pharmacy,
                                cameraPosition.target)>6000) {
                            last_position_found_pharmacy = cameraPosition.target;
                            Utils.requestPharmacy(cameraPosition.target, new RequestCallBackApteka() {
                                @Override
                                public void callBackCall(JSONObject jsonObject) throws JSONException {
                                    if (jsonObject != null) {
                                        // Answer layout read here: responses, then
                                        // "pharmacy/nearest", then the result array; a missing key
                                        // throws JSONException out of the callback.
                                        JSONArray jsonArray_pharmacy = jsonObject.getJSONObject("responses").
                                                getJSONObject("pharmacy/nearest").getJSONArray("result");
                                        // The shared list is replaced, not merged. An entry that
                                        // is not an object is skipped, and each item carries only
                                        // its JSON details.
                                        Utils.pharmacy_to_map.clear();
                                        for (int i=0; i<jsonArray_pharmacy.length(); i++){
                                            HListHItem pharmacy_to_map = new HListHItem();
                                            try {
                                                pharmacy_to_map.setDetailsProduct(jsonArray_pharmacy.getJSONObject(i));
                                                Utils.pharmacy_to_map.add(pharmacy_to_map);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                        // Markers are redrawn through the Handler from Utils
                                        // rather than inside this callback, so the map is changed
                                        // on that handler's thread.
                                        Utils.getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                add_markers();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            });
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    HListHItem hListHItem = new HListHItem();
                    try {
                        // Looks the pharmacy up by the clicked marker. A missing id throws and is
                        // only logged, which leaves the item's id, title and details unset.
                        JSONObject pharmacy_detail = hashMap.get(marker);
                        hListHItem.setId(pharmacy_detail.getString("id"));
                        hListHItem.setTitle(pharmacy_detail.optString("name"));
                        hListHItem.setDetailsProduct(pharmacy_detail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (Utils.setSelectedPharmacy(hListHItem)) {
                        BaseFlipper baseFlipper = (BaseFlipper) Utils.getCurrMainActivity().findViewById(R.id
                                .viewBaseFlipper);
                        // Looks for the cart view among the flipper's children: with the map shown
                        // at 3 and the cart at 1, it calls showPrevious(2). Without a cart it
                        // passes the whole displayed index.
                        for (int i = 0; i < baseFlipper.getChildCount(); i++) {
                            if (baseFlipper.getChildAt(i).getId() == R.id.view_list_cart) {
                                baseFlipper.showPrevious(baseFlipper.getDisplayedChild() - i);
                                // Returning false keeps the map's default marker handling, which
                                // centers the camera on the marker and opens its info window.
                                return false;
                            }
                        }
                        baseFlipper.showPrevious(baseFlipper.getDisplayedChild());
                    }
                    return false;
                }
            });
        }

        public void add_markers() {
            // The markers of an earlier answer give way to the current list.
            map.clear();
            hashMap.clear();
            // A pharmacy missing latitude, longitude, name or address raises JSONException before
            // addMarker and gets no marker.
            for (HListHItem j : Utils.pharmacy_to_map){
                JSONObject jsonObject = j.getDetailsProduct();
                try {
                    double latitude = Double.parseDouble(jsonObject.getString("latitude"));
                    double longitude = Double.parseDouble(jsonObject.getString("longitude"));
                    LatLng positionPharmacy = new LatLng(latitude, longitude);
                    MarkerOptions markerOptions = new MarkerOptions().title(jsonObject.getString("name")).
                            snippet(jsonObject.getString("address")).position(positionPharmacy);
                    // The returned Marker is the key a later click uses to find this JSON.
                    hashMap.put(map.addMarker(markerOptions), jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public void set_position_camera() {
            // A restored user position wins. Otherwise a random pharmacy from the shared list is
            // chosen, and with neither the camera stays where it is.
            last_position_found_pharmacy = Utils.restoreUserPosition();
            if(last_position_found_pharmacy==null){
                if(Utils.pharmacy_to_map.size()>0){
                    // rint of random times (size-1) gives an index from 0 to size-1: with 5
                    // pharmacies, 0.6 gives 2.4, which rounds to 2.
                    int randPos = (int) Math.rint((Math.random()*(Utils.pharmacy_to_map.size()-1)));
                    JSONObject jsonObject = Utils.pharmacy_to_map.get(randPos).getDetailsProduct();
                    try {
                        last_position_found_pharmacy = new LatLng(Double.parseDouble(jsonObject.getString("latitude")),
                                Double.parseDouble(jsonObject.getString("longitude")));
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(last_position_found_pharmacy, 13));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(last_position_found_pharmacy, 13));
            }
        }

    }
}
