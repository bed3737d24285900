/*
 * Shows a list of pharmacies under a tabbed header with a search box, and fills it from one of
 * three sources: the pharmacies nearest the device's location, the request named by
 * Utils.Pharmacy.ACTION, or a text search within the selected branch. Each source builds a
 * MatrixCursor holding address, id, name and raw JSON for each pharmacy and swaps it into one
 * shared SimpleCursorAdapter through the Utils handler. Tapping a row stores it as the selected
 * pharmacy and flips the BaseFlipper back. The row button or the header button copies one or all
 * rows into Utils.pharmacy_to_map and flips forward to a web page. Construction wires everything
 * together and starts the location-based fill at once.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;

import com.google.android.gms.maps.model.LatLng;
import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogLogin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPharmacy extends ListView {

    /**
     * Listener of the current location request. It stays null until the first request, and
     * define_location replaces it after removing the old one's updates.
     */
    private LocationListener locationListener;
    private LocationManager locationManager;

    /**
     * Set to false by define_location when the device lacks the provider, and never set back to
     * true here. A null position is reported at once only when both are false.
     */
    private boolean provider_gps_exist = true;
    private boolean provider_network_exist = true;
    /**
     * Cleared by the listener's onProviderDisabled. When both are false, the pending request ends
     * with a null position.
     */
    private boolean provider_gps_Enabled = true;
    private boolean provider_network_Enabled = true;

    /**
     * Handler for the header button. It is created in createClickListeners before tuneHeaderList
     * attaches it, so it is not null when set.
     */
    private View.OnClickListener click_list_show_nearest_pharmacy;
    TabHost tabHost;

    /**
     * Enabled only while show_list_pharmacy has just put at least one row in the list, and
     * disabled on every tab switch.
     */
    Button show_nearest_pharmacy;

    private TabHost.OnTabChangeListener onTabChangeListener;

    private SearchView searchView;
    /**
     * Shared by every fill path. Each path swaps in a new cursor with changeCursor, which also
     * closes the old cursor.
     */
    private SimpleCursorAdapter mAdapter;
    private SearchView.OnQueryTextListener onQueryTextListener;
    private SearchView.OnSuggestionListener onSuggestionListener;

    /**
     * Set on every row button by the view binder in tuneAdapter.
     */
    private View.OnClickListener onClickListenerShowOnePharmacy;


    public ListPharmacy(Context context) {
        super(context);
        tune();
    }

    public ListPharmacy(Context context, AttributeSet attrs) {
        super(context, attrs);

        tune();
    }

    public ListPharmacy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tune();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is left for good, so its location listener goes with it.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
    }

    /**
     * The order matters. The listeners must exist before tuneHeaderList hands them to the tab
     * host, search box and button. The header is added before the adapter is set, as older
     * platforms require for addHeaderView. The location fill runs last because its callbacks use
     * tabHost, mAdapter and show_nearest_pharmacy.
     */
    private void tune() {
        tune_IU();
        createClickListeners();
        tuneHeaderList();
        tuneAdapter();
        fillNeareastPharmacy();
    }

    private void tune_IU() {
    }

    /**
     * Sends one subrequest under Utils.Pharmacy.ACTION and fills the list from its "result" array
     * when the status is "ok". A "fail" status with a message opens the login dialog. A fail
     * without a message, any other status or a null result leaves the list empty, as the tab
     * change left it.
     */
    private void fillLastPharmacy(){
        StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
        stringEntryBuilder.add(Utils.Pharmacy.ACTION, "null");

        new AsyncRequestApteka(
                stringEntryBuilder.BuildSubrequests(),
                new RequestCallBackApteka() {
                    @Override
                    public void callBackCall(JSONObject result) throws JSONException {
                        if (result != null) {
                            String status = Utils.Pharmacy.getStatus(result);
                            if (status != null) {
                                if (status.contentEquals("fail")) {
                                    String message = Utils.Pharmacy.getMessage(result);
                                    if (message != null) {
                                        // Both steps run in one posted Runnable, so the menu call
                                        // always comes before the dialog is shown.
                                        Utils.getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.getCurrMainActivity().onOptionsItemSelected(null);
                                                new DialogLogin(Utils.getCurrMainActivity()).show();
                                            }
                                        });
                                    }
                                } else if (status.contentEquals("ok")) {
                                    JSONObject json = Utils.convertJSON(result);
                                    // The converted object must map the action name to an object
                                    // holding a "result" array. A missing key throws JSONException
                                    // out of callBackCall, and the list stays empty.
                                    JSONArray pharmacy = json.getJSONObject(Utils.Pharmacy.ACTION).getJSONArray("result");
                                    show_list_pharmacy(pharmacy);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Builds the cursor on the calling thread but hands it to the adapter only from the Utils
     * handler. A null array gives an empty cursor, which disables the map button.
     */
    private void show_list_pharmacy(JSONArray pharmacy) {
        // CursorAdapter requires a column named _id. Here it holds the index in the JSON array,
        // while the pharmacy's own id goes into pharmacy_id.
        String[] columns = new String[] {
                "_id",
                "text",
                "pharmacy_id",
                "name",
                "json"
        };

        final MatrixCursor cursor = new MatrixCursor(columns);
        String[] temp = new String[5];
        if (pharmacy != null) {
            for (int i=0; i<pharmacy.length(); i++) {
                temp[0] = Integer.toString(i);
                // A row is added only after all four fields are read. An object lacking address,
                // id or name throws, is skipped, and leaves a gap in _id. Example: if the second
                // of three objects has no "name", the rows get _id 0 and 2.
                try {
                    temp[1] = pharmacy.getJSONObject(i).getString("address");
                    temp[2] = pharmacy.getJSONObject(i).getString("id");
                    temp[3] = pharmacy.getJSONObject(i).getString("name");
                    // The whole object is kept as text so that the click handlers can rebuild it
                    // as a JSONObject.
                    temp[4] = pharmacy.getJSONObject(i).toString();
                    cursor.addRow(temp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mAdapter.changeCursor(cursor);
                if (cursor.getCount() > 0)
                    show_nearest_pharmacy.setEnabled(true);
                else
                    show_nearest_pharmacy.setEnabled(false);
            }
        });
    }

    private void createClickListeners() {

        onQueryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                fillPharmacy(s);
                Utils.show_soft_keyboard(searchView, false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone starts no request; only a submit searches.
                return false;
            }
        };

        // Both methods return false, so suggestion taps keep the SearchView's default behavior.
        onSuggestionListener = new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                return false;
            }
        };

        setOnItemClickListener(
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                        // The selection is built from the tapped row: pharmacy_id as its id, the
                        // address column as its title and the stored JSON as its details. If the
                        // JSON fails to parse, the item keeps its id and title but gets no
                        // details.
                        HListHItem curr_pharmacy = new HListHItem();
                        Cursor cursor = mAdapter.getCursor();
                        // pos counts the header view as well
                        if (!cursor.moveToPosition(pos - getHeaderViewsCount()))
                            return;
                        curr_pharmacy.setId(cursor.getString(cursor.getColumnIndex("pharmacy_id")));
                        curr_pharmacy.setTitle(cursor.getString(cursor.getColumnIndex("text")));
                        try {
                            curr_pharmacy.setDetailsProduct(new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The flipper goes back only when Utils.setSelectedPharmacy returns true.
                        if(Utils.setSelectedPharmacy(curr_pharmacy)){
                            BaseFlipper baseFlipper = (BaseFlipper)Utils.getCurrMainActivity().findViewById(R.id.viewBaseFlipper);
                            baseFlipper.showPrevious();
                        }
                    }
                }
        );

        // The view's tag holds the cursor position set by the view binder. If that position is out
        // of range, Utils.pharmacy_to_map keeps its previous contents and the page still opens.
        onClickListenerShowOnePharmacy = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor cursor = mAdapter.getCursor();
                if (cursor.moveToPosition((Integer) view.getTag()) == true){
                    try {
                        // A fresh list replaces the previous one, so the page gets only this
                        // pharmacy. If parsing fails, the new list stays empty.
                        Utils.pharmacy_to_map = new ArrayList<HListHItem>();
                        HListHItem one_pharmacy = new HListHItem();
                        one_pharmacy.setDetailsProduct(new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
                        Utils.pharmacy_to_map.add(one_pharmacy);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                BaseFlipper baseFlipper = (BaseFlipper) Utils.getCurrMainActivity().findViewById(R.id.viewBaseFlipper);
                // Inflated with no parent, so the root layout attributes of webpharmacy are not
                // turned into layout params here. show_map_filled_pharmacy passes the flipper as
                // parent instead.
                View webPharmancy = Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.webpharmacy,null,false);
                baseFlipper.showNext(webPharmancy);
            }
        };

        // Every tab switch first clears the list, and with it the map button. "tag3" starts no
        // request here, so it stays empty.
        onTabChangeListener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                mAdapter.changeCursor(null);
                show_nearest_pharmacy.setEnabled(false);
                if (s == "tag2") {
                    fillLastPharmacy();
                }
                if (s == "tag1") {
                    fillNeareastPharmacy();
                }
            }
        };

        // Sends every row currently listed to the map page.
        click_list_show_nearest_pharmacy = new OnClickListener() {
            @Override
            public void onClick(View view) {
                show_map_filled_pharmacy();
            }
        };
    }

    /**
     * Asks define_location for one fix, then loads the nearest pharmacies around it. A null
     * position shows a toast and switches to the third tab, "tag3", whose change handler clears
     * the list and disables the map button.
     */
    private void fillNeareastPharmacy(){
        define_location(
            new RequestCallBack() {
                @Override
                public void callBackCall(String position) {
                    if (position == null) {
                        Utils.show_my_toast(getContext().getString(R.string.can_not_define_position));
                        tabHost.setCurrentTab(2);
                    }else {
                        try {
                            // The position arrives as latitude and longitude joined by a newline,
                            // the format define_location builds. Example: "10.5\n-20.25" has its
                            // newline at index 4, which gives "10.5" and "-20.25".
                            String latitute_string = position.substring(0, position.indexOf("\n"));
                            String longitude_string = position.substring(position.indexOf("\n")+1,position.length());
                            LatLng user_position = new LatLng(Double.parseDouble(latitute_string),Double.parseDouble(longitude_string));
                            // Stored through Utils before the nearest-pharmacy request is sent.
                            Utils.storeUserPosition(user_position);
                            Utils.requestPharmacy(
                                    user_position,
                                    new RequestCallBackApteka() {
                                        @Override
                                        public void callBackCall(JSONObject result) throws JSONException {
                                            if (result != null) {
                                                // The nearest list sits under "responses", then
                                                // "pharmacy/nearest", then "result". A missing level
                                                // throws JSONException out of callBackCall.
                                                JSONArray pharmacy = result.getJSONObject("responses").getJSONObject("pharmacy/nearest").getJSONArray("result");
                                                show_list_pharmacy(pharmacy);
                                            }                                        }
                                    }
                            );
                        } catch (Exception e){

                        }

                    }
                }
            }
        );
    }

    /**
     * Starts one location request and reports it once through requestCallBack. One listener serves
     * both providers, so the first fix from either gives "lat\nlon" and ends updates on both. The
     * callback gets null when neither provider exists on the device, or when both report disabled.
     */
    private void define_location(final RequestCallBack requestCallBack){

        locationManager = (LocationManager)this.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only one listener is registered at a time; the previous request is dropped before a new
        // one starts.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found.
                String str_location = Double.toString(location.getLatitude()) + "\n" + Double.toString(location.getLongitude());
                requestCallBack.callBackCall(str_location);
                locationManager.removeUpdates(locationListener);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            // The Enabled flags are never set back to true in this class, so a provider once
            // reported disabled stays counted as disabled. The listener stays while the other
            // provider may still report.
            public void onProviderDisabled(String provider) {
                if (provider.contentEquals(LocationManager.NETWORK_PROVIDER))
                    ListPharmacy.this.provider_network_Enabled = false;
                if (provider.contentEquals(LocationManager.GPS_PROVIDER))
                    ListPharmacy.this.provider_gps_Enabled = false;
                if ((!ListPharmacy.this.provider_network_Enabled) && (!ListPharmacy.this.provider_gps_Enabled)) {
                    requestCallBack.callBackCall(null);
                    locationManager.removeUpdates(locationListener);
                }
            }
        };


        // Register the listener with the Location Manager to receive location updates
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) == true)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
        else
            this.provider_gps_exist = false;

        // The network provider is registered the same way as GPS, with a minimum time of 10000 ms
        // and a minimum distance of 10 m. The listener stops after its first fix, so normally only
        // that first update is used.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) == true)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
        else
            this.provider_network_exist = false;

        // Reached right after registration, so with no provider at all the callback gets null
        // before this method returns.
        if ((!this.provider_network_exist) && (!this.provider_gps_exist))
            requestCallBack.callBackCall(null);
    }

    /**
     * Binds the address to textView, the name to textViewName and the pharmacy_id column to
     * item_pharmacy_show_web. The view binder below handles any Button among these.
     */
    private void tuneAdapter() {
        String[] from = new String[] {
                "text",
                "pharmacy_id",
                "name" };
        int[] to = new int[] {R.id.textView,R.id.item_pharmacy_show_web,R.id.textViewName};

        // Starts with no cursor and flags 0, so the adapter registers no content observer. Rows
        // appear once a fill path calls changeCursor.
        mAdapter = new SimpleCursorAdapter(Utils.getCurrMainActivity(), R.layout.item_pharmacy, null, from, to, 0);

        // A Button gets the row's cursor position as its tag, which
        // onClickListenerShowOnePharmacy reads back. Returning true for it skips the default text
        // binding of "pharmacy_id". Other views return false and are bound as text.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean result = false;
                if (view instanceof Button) {
                    view.setTag(cursor.getPosition());
                    view.setOnClickListener(onClickListenerShowOnePharmacy);
                    result = true;
                }

                return result;
            }
        });

        setAdapter(mAdapter);
    }

    /**
     * Builds the header: three tabs with the content views tab1 to tab3, the map button and the
     * search box. setup() is called first, as a TabHost outside a TabActivity needs before addTab.
     */
    private void tuneHeaderList() {
        View view_header = Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.heder_list_pharmacy, this, false);

        tabHost = (TabHost)view_header.findViewById(R.id.tabHost);
        tabHost.setup();
        // These tag strings are the ones onTabChangeListener compares against, and tag1 is added
        // first.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
        tabSpec.setIndicator(this.getContext().getString(R.string.list_pharmacy_text_tab3));
        tabSpec.setContent(R.id.tab1);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag2");
        tabSpec.setIndicator(this.getContext().getString(R.string.list_pharmacy_text_tab2));
        tabSpec.setContent(R.id.tab2);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag3");
        tabSpec.setIndicator(this.getContext().getString(R.string.list_pharmacy_text_tab1));
        tabSpec.setContent(R.id.tab3);
        tabHost.addTab(tabSpec);

        // Set after the tabs are added, so adding them does not reach the handler; the first fill
        // comes from tune.
        tabHost.setOnTabChangedListener(onTabChangeListener);

        show_nearest_pharmacy = (Button)view_header.findViewById(R.id.show_nearest_pharmacy);
        show_nearest_pharmacy.setOnClickListener(click_list_show_nearest_pharmacy);
        searchView = (SearchView) view_header.findViewById(R.id.search_view_pharmacy);
        searchView.setOnSuggestionListener(onSuggestionListener);
        searchView.setOnQueryTextListener(onQueryTextListener);

        // Expands the search box at once. The keyboard is shown from a Runnable posted to the
        // view, so it runs later from the view's message queue.
        searchView.onActionViewExpanded();
        searchView.post(new Runnable() {
            @Override
            public void run() {
                Utils.show_soft_keyboard(searchView, true);
            }
        });

        addHeaderView(view_header);
    }

    /**
     * Searches the pharmacies of the selected branch by the query text. The body {"branch": id,
     * "query": text} is sent under "pharmacy/search". With no branch id, a toast asks the user to
     * choose a region and nothing is sent.
     */
    private void fillPharmacy(final String strQuery) {
        StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();

        JSONObject jsonObject = new JSONObject();


        try {
            String curr_region = Utils.getSelectedBranch().getId();
            if (curr_region != null) {
                jsonObject.put("branch", curr_region);
                jsonObject.put("query", strQuery);
                stringEntryBuilder.add("pharmacy/search", jsonObject);

                new AsyncRequestApteka(
                        stringEntryBuilder.BuildSubrequests(),
                        new RequestCallBackApteka() {
                            @Override
                            public void callBackCall(JSONObject result) {
                                if (result != null) {
                                    // Status "ok" fills the list. "fail" shows the server's
                                    // message, or a generic not-found toast if there is none. A
                                    // null status or a null result also shows that generic toast,
                                    // and any other status does nothing.
                                    String status = Utils.Pharmacy.getStatusSearch(result);
                                    if (status != null){
                                        if (status.contentEquals("ok")) {
                                            final JSONArray pharmacy = Utils.Pharmacy.getPharmacySearch(result);

                                            String[] columns = new String[] {
                                                    "_id",
                                                    "text",
                                                    "pharmacy_id",
                                                    "name",
                                                    "json"
                                            };

                                            // Rows are built as in show_list_pharmacy, and an
                                            // object missing a field is skipped in the same way.
                                            final MatrixCursor cursor = new MatrixCursor(columns);
                                            String[] temp = new String[5];
                                            if (pharmacy != null) {
                                                for (int i=0; i<pharmacy.length(); i++) {
                                                    temp[0] = Integer.toString(i);
                                                    try {
                                                        temp[1] = pharmacy.getJSONObject(i).getString("address");
                                                        temp[2] = pharmacy.getJSONObject(i).getString("id");
                                                        temp[3] = pharmacy.getJSONObject(i).getString("name");
                                                        temp[4] = pharmacy.getJSONObject(i).toString();
                                                        cursor.addRow(temp);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }

                                            Utils.getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // An empty result still replaces the list, so the
                                                    // previous rows disappear while the toast shows the
                                                    // query. The map button's enabled state is not
                                                    // changed here.
                                                    if (cursor.getCount() == 0) {
                                                        Utils.show_my_toast(getContext().getString(R.string.pharmacy_not_founded_by_query) + "\n\n" + strQuery);
                                                    }
                                                    mAdapter.changeCursor(cursor);
                                                }
                                            });
                                        }else if (status.contentEquals("fail")){
                                            String message = Utils.Pharmacy.getMessageSearch(result);
                                            if (message != null){
                                                Utils.show_my_toast(message);
                                            }else {
                                                Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.not_found_pharmacy));
                                            }
                                        }
                                    }else {
                                        Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.not_found_pharmacy));
                                    }
                                }else {
                                    Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.not_found_pharmacy));
                                }
                            }
                        }
                );
            }else
                Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.need_select_region));

        }catch (JSONException e){
            e.printStackTrace();
        }




        return;
    }

    /**
     * Copies the JSON of every listed row into a new Utils.pharmacy_to_map, skipping rows whose
     * JSON does not parse, then flips forward to the web page. Example: four rows that all parse
     * give four map entries.
     */
    private void show_map_filled_pharmacy() {
        Utils.pharmacy_to_map = new ArrayList<HListHItem>();
        Cursor cursor = mAdapter.getCursor();
        boolean next_push = cursor.moveToFirst();
        HListHItem one_pharmacy;
        while (next_push){
            one_pharmacy = new HListHItem();
            try {
                one_pharmacy.setDetailsProduct(new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
                Utils.pharmacy_to_map.add(one_pharmacy);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            next_push = cursor.moveToNext();
        }
        BaseFlipper baseFlipper = (BaseFlipper) Utils.getCurrMainActivity().findViewById(R.id.viewBaseFlipper);
        // Passing the flipper as parent with attachToRoot false gives the page layout params from
        // the flipper without adding the page to it.
        View webPharmancy = Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.webpharmacy,baseFlipper,false);
        baseFlipper.showNext(webPharmancy);
    }
}
