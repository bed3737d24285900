/*
 * Drives the regions (branch) screen, the pickup-pharmacy list and its marker map through the UI
 * of the activity that AppTestBase holds, and checks what they show and what they leave in Utils.
 * Location comes from Robolectric's shadow LocationManager: each test turns its providers on, off
 * or removes them before or after the pharmacy screen opens, then feeds fixes by hand. The map is
 * the MapFragment found by the tag "map", whose markers are buttons in a LinearLayout, so a marker
 * tap is a click on a child view. The steps within each test depend on their order, because a
 * branch or pharmacy picked early is read back later through Utils or the cart screen.
 */
package com.mivavo.apteka.aptekarualpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.mivavo.apteka.aptekarualpha.common.MyExpandableListView.Continent;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogLogin;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8 regions, J9 pickup pharmacies, J10 the map. */
public class RegionPharmacyTest extends AppTestBase {

    /**
     * Casts the group to Continent to read its name, so an adapter with any other group type
     * throws ClassCastException here.
     */
    private static String group(ExpandableListAdapter adapter, int position) {
        return ((Continent) adapter.getGroup(position)).getName();
    }

    /** Waits until the regions screen lists the three branches and its wait dialog has gone. */
    private ExpandableListView branchesLoaded() throws Exception {
        // The list is taken from the flipper's current view, so this must be called right after
        // the regions screen is opened.
        final ExpandableListView branches = first(flipper().getCurrentView(), ExpandableListView.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting on the dialog as well as the groups keeps later taps from running while
                // the wait dialog still shows; getLatestDialog gives null if no dialog was ever
                // shown, and this call would then throw.
                return branches.getExpandableListAdapter().getGroupCount() == 3 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        settle();
        return branches;
    }

    /**
     * Opens the regions from the drawer's first row, filters towns by search, picks a town, then
     * reopens the regions from the cart and picks a city there.
     */
    @Test
    public void branchIsPickedByTownAfterFiltering() throws Exception {
        // turning the screen while the branches download drops the regions screen before its wait ends
        clickRow((ListView) activity.getNavigationDrawerFragment().getView(), 0);
        // recreate replaces the activity object, so the field must be read again from the
        // controller before anything else uses it.
        controller.recreate();
        activity = controller.get();
        // Only the dialog's dismissal is awaited, after which the drawer row is clicked again to
        // bring the regions screen back.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        settle();
        clickRow((ListView) activity.getNavigationDrawerFragment().getView(), 0);
        final ExpandableListView branches = branchesLoaded();
        ExpandableListAdapter adapter = branches.getExpandableListAdapter();
        // The three groups must come in this order, because the steps below use group 2 for
        // Московская область and group 1 for Санкт-Петербург.
        assertEquals("Москва", group(adapter, 0));
        assertEquals("Санкт-Петербург", group(adapter, 1));
        assertEquals("Московская область", group(adapter, 2));

        // a tap beside the region's name opens its towns
        View region = branches.getChildAt(2 + branches.getHeaderViewsCount() - branches.getFirstVisiblePosition());
        // The child index turns group position 2 into a child view index by adding the header rows
        // and subtracting the first visible position; with one header and nothing scrolled it is
        // child 3. The tap lands 10 px from the right edge and halfway down.
        tap(region, region.getWidth() - 10, region.getHeight() / 2f);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three children under group 2 means the towns of Московская область have arrived.
                return branches.getExpandableListAdapter().getChildrenCount(2) == 3;
            }
        });
        SearchView search = find(R.id.search);
        // With submit false the query only filters the list; "хим" leaves one group with one town.
        search.setQuery("хим", false);
        adapter = branches.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        // The adapter read before the filter now reports all three groups again, so filtering
        // changes that adapter's content instead of replacing the adapter.
        search.setQuery("", false);
        assertEquals(3, adapter.getGroupCount());
        // The filter is applied again so that the single remaining town is the row clicked below.
        search.setQuery("хим", false);

        branches.expandGroup(0);
        settle();
        // Flat position 1 is the row right after the expanded group 0, its only town; the id
        // passed comes from the adapter for child (0, 0).
        branches.performItemClick(null, 1, adapter.getChildId(0, 0));
        settle();
        // Picking the town stores the branch in Utils with its id, town and minimum sum, and moves
        // the flipper to the catalog list.
        assertEquals("65", Utils.getSelectedBranch().getId());
        assertEquals("Химки", Utils.getSelectedBranch().getTown());
        assertEquals("500", Utils.getSelectedBranch().getMinSum());
        assertEquals(R.id.view_list_catalog, flipper().getCurrentView().getId());

        // the cart's own button opens the regions, and the branch tapped there heads the cart
        find(R.id.main_button_cart).performClick();
        settle();
        View cart = flipper().getCurrentView();
        // On the cart screen R.id.TextView is the control that opens the regions again.
        View button = cart.findViewById(R.id.TextView);
        tap(button, button.getWidth() / 2f, button.getHeight() / 2f);
        ExpandableListView again = branchesLoaded();
        // The same header and first-visible correction as above, here for group 1; the first
        // TextView in that row holds the city name.
        TextView city = first(again.getChildAt(1 + again.getHeaderViewsCount() - again.getFirstVisiblePosition()), TextView.class);
        assertEquals("Санкт-Петербург", city.getText().toString());
        tap(city, city.getWidth() / 2f, city.getHeight() / 2f);
        // Tapping the city returns to the very same cart view object, and the cart's R.id.textView
        // then shows the chosen city.
        assertEquals(cart, flipper().getCurrentView());
        assertEquals("Санкт-Петербург", text(cart, R.id.textView));
    }

    /**
     * Grants both location permissions, selects branch 64 (Москва, minimum 300), then opens the
     * pickup-pharmacy screen through the cart's R.id.TextView1. The permissions are granted before
     * the screen opens so that they are already in place when it starts, and the screen's first
     * ListView is returned.
     */
    private ListView openPharmacies() throws Exception {
        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        selectBranch("64", "Москва", "300");
        find(R.id.main_button_cart).performClick();
        settle();
        flipper().getCurrentView().findViewById(R.id.TextView1).performClick();
        settle();
        return first(flipper().getCurrentView(), ListView.class);
    }

    /**
     * Turns location on and enables both the GPS and the network provider; tests call this before
     * openPharmacies.
     */
    private LocationManager providersOn() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locations;
    }

    /** A fresh fix from the given provider near the Moscow pharmacies. */
    private static Location inMoscow(String provider) {
        Location here = new Location(provider);
        here.setLatitude(55.7600);
        here.setLongitude(37.6000);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, and the accuracy
        // is 10 metres.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        here.setAccuracy(10);
        return here;
    }

    /**
     * Feeds a GPS fix, checks which pharmacies fill the list, opens the map, moves its camera to
     * Moscow and then St Petersburg, taps a marker, and checks that the map can be reached again.
     */
    @Test
    public void nearestPharmaciesForTheDeviceLocationThenMapMarkerPicksOne() throws Exception {
        LocationManager locations = providersOn();
        final ListView pharmacies = openPharmacies();
        Location here = inMoscow(LocationManager.GPS_PROVIDER);
        shadowOf(locations).simulateLocation(here);
        waitFor(rows(pharmacies, 5));
        // Cursor column 2 holds the pharmacy id here, so rows 1 and 4 must be pharmacies 1 and 3.
        assertEquals("1", ((android.database.Cursor) pharmacies.getAdapter().getItem(1)).getString(2));
        assertEquals("3", ((android.database.Cursor) pharmacies.getAdapter().getItem(4)).getString(2));

        // A row view is built straight from the adapter and its button clicked, without going
        // through the ListView's laid-out children.
        pharmacies.getAdapter().getView(0, null, pharmacies).findViewById(R.id.show_nearest_pharmacy).performClick();
        settle();
        final LinearLayout markers = first(flipper().getCurrentView(), LinearLayout.class);
        assertEquals(5, markers.getChildCount());

        // A one-element array lets the anonymous callback hand the map to the test; MapFragment
        // posts the callback to the main looper, so it only runs during the settle that follows.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentByTag("map")).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap ready) {
                map[0] = ready;
            }
        });
        settle();
        // A camera move near the Moscow fix leaves the same five markers.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.7800, 37.6100), 13));
        settle();
        assertEquals(5, markers.getChildCount());
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.9300, 30.3300), 13));
        // After the move to St Petersburg the markers change, so the test waits until five are
        // shown again with Аптека на Невском first.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return markers.getChildCount() == 5 && ((TextView) markers.getChildAt(0)).getText().toString().startsWith("Аптека на Невском");
            }
        });

        // Clicking that marker selects pharmacy 5 and returns the flipper to the cart view.
        markers.getChildAt(0).performClick();
        settle();
        assertEquals("5", Utils.getSelectedPharmacy().getId());
        assertEquals("Аптека на Невском", Utils.getSelectedPharmacy().getTitle());
        assertEquals(R.id.view_list_cart, flipper().getCurrentView().getId());

        // the map opens again
        settle();
        // The cart's TextView1 reopens the pharmacy list, which needs a new fix before it shows
        // five rows.
        flipper().getCurrentView().findViewById(R.id.TextView1).performClick();
        settle();
        ListView again = first(flipper().getCurrentView(), ListView.class);
        shadowOf(locations).simulateLocation(here);
        waitFor(rows(again, 5));
        again.getAdapter().getView(0, null, again).findViewById(R.id.show_nearest_pharmacy).performClick();
        settle();
        assertEquals(5, first(flipper().getCurrentView(), LinearLayout.class).getChildCount());
    }

    /** A provider switched off leaves the other listening; tabs and leaving the screen keep one listener at most. */
    @Test
    public void nearestFollowsTheWorkingProviderAndRowsKeepTheirOwnPharmacy() throws Exception {
        LocationManager locations = providersOn();
        final ListView pharmacies = openPharmacies();
        // GPS is switched off after the screen opened, and the fix is then built for the network
        // provider, the one still enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        Location here = inMoscow(LocationManager.NETWORK_PROVIDER);
        shadowOf(locations).simulateLocation(here);
        waitFor(rows(pharmacies, 5));

        // a row view reused for another pharmacy opens that pharmacy
        View row = pharmacies.getAdapter().getView(1, null, pharmacies);
        // The view built for row 1 is handed back as convertView for row 4, and its button must
        // then open row 4's pharmacy.
        row = pharmacies.getAdapter().getView(4, row, pharmacies);
        first(row, android.widget.Button.class).performClick();
        settle();
        TextView marker = first(first(flipper().getCurrentView(), LinearLayout.class), TextView.class);
        // The marker's first text line must equal cursor column 3 of row 4, which ties the reused
        // button to row 4's data.
        assertEquals(((android.database.Cursor) pharmacies.getAdapter().getItem(4)).getString(3), marker.getText().toString().split("\n")[0]);
        activity.onBackPressed();
        settle();

        TabHost tabs = flipper().getCurrentView().findViewById(R.id.tabHost);
        // Tab 2 disables the show-nearest button; after switching between tabs 0 and 2 several
        // times, exactly one location listener must still be registered.
        tabs.setCurrentTab(2);
        assertFalse(flipper().getCurrentView().findViewById(R.id.show_nearest_pharmacy).isEnabled());
        tabs.setCurrentTab(0);
        tabs.setCurrentTab(2);
        tabs.setCurrentTab(0);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        activity.onBackPressed();
        settle();
        // Leaving the screen with back must unregister that last listener.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    /**
     * With no location providers the screen shows a toast and opens on tab 2, where a search
     * selects a pharmacy; on a second visit a search without hits gives a not-found toast, and tab
     * 1 brings up the login dialog.
     */
    @Test
    public void lastNeedsLoginSearchMatchesBranchAndNoLocationShowsSearch() throws Exception {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are removed before the screen opens, so none exists when it starts.
        shadowOf(locations).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(locations).removeProvider(LocationManager.NETWORK_PROVIDER);
        final ListView pharmacies = openPharmacies();
        assertEquals(activity.getString(R.string.can_not_define_position), ShadowToast.getTextOfLatestToast());
        TabHost tabs = flipper().getCurrentView().findViewById(R.id.tabHost);
        assertEquals(2, tabs.getCurrentTab());

        SearchView search = flipper().getCurrentView().findViewById(R.id.search_view_pharmacy);
        // setQuery with submit true runs the search; "арбат" must give one row.
        search.setQuery("арбат", true);
        waitFor(rows(pharmacies, 1));
        // Row index 1 is clicked while one result is expected, and the selected pharmacy must then
        // be id 2.
        clickRow(pharmacies, 1);
        assertEquals("2", Utils.getSelectedPharmacy().getId());

        // The cart view is found by its id and its TextView1 clicked to reopen the pharmacy list.
        find(R.id.view_list_cart).findViewById(R.id.TextView1).performClick();
        settle();
        final ListView again = first(flipper().getCurrentView(), ListView.class);
        SearchView searchAgain = flipper().getCurrentView().findViewById(R.id.search_view_pharmacy);
        searchAgain.setQuery("Невский", true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The expected toast is the not-found text, a blank line, then the query.
                return (activity.getString(R.string.pharmacy_not_founded_by_query) + "\n\nНевский").equals(ShadowToast.getTextOfLatestToast());
            }
        });

        ((TabHost) flipper().getCurrentView().findViewById(R.id.tabHost)).setCurrentTab(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Switching to tab 1 without a logged-in user must show a DialogLogin.
                return ShadowDialog.getLatestDialog() instanceof DialogLogin;
            }
        });
    }
}
