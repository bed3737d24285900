/*
 * Builds a single-choice ListView of five fixed labels and sends each tap through selectItem,
 * which checks the row, closes the drawer and tells the host. The host must call setUp to supply
 * the DrawerLayout and the drawer's container view; until then selectItem and isDrawerOpen leave
 * the drawer alone. The chosen position is public state that lasts as long as this fragment
 * instance.
 */
package com.mivavo.apteka.aptekarualpha.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivavo.apteka.aptekarualpha.R;

/**
 * The drawer's list: regions, login/logout, favorites, orders, catalog. A selection closes the
 * drawer and is handed to the host activity, which implements NavigationDrawerCallbacks. The app
 * opens on the catalog.
 */
public class NavigationDrawerFragment extends Fragment {

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Index into the five labels built in onCreateView, so 4 is the last one.
     */
    public int mCurrentSelectedPosition = 4;
    public DrawerLayout mDrawerLayout;
    public View mFragmentContainerView;
    private NavigationDrawerCallbacks mCallbacks;
    private ListView mDrawerListView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1,
                new String[]{
                        getString(R.string.drawer_region),
                        getString(R.string.drawer_login),
                        getString(R.string.drawer_favorites),
                        getString(R.string.drawer_orders),
                        getString(R.string.drawer_catalog)}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Checks the stored position, so a rebuilt view shows the last choice rather than the
        // starting one.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId must name a view already in the activity's layout; closeDrawer and
        // isDrawerOpen act on this view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public void selectItem(int position) {
        mCurrentSelectedPosition = position;
        // Each step is guarded on its own, since selectItem may run before onCreateView, setUp or
        // onAttach; the position is still stored and used when the list is built.
        if (mDrawerListView != null)
            mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null)
            mCallbacks.onNavigationDrawerItemSelected(position);
    }

    public boolean isDrawerOpen() {
        // Answers false until setUp has supplied the drawer.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
}
