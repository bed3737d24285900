/*
 * Runs the app's single main screen: a navigation drawer, action bar items redrawn as
 * icon-and-label views, a row of four main buttons, and a content area built on a BaseFlipper.
 * Drawer picks, action bar items, main buttons and the back key all lead into
 * onOptionsItemSelected or tune_this.showView. showView either pushes a newly inflated list layout
 * onto the flipper or swaps in the catalog fragment. Shared state lives in Utils (current
 * activity, handler, preferences, selected branch) and in mMenu. mMenu is only set once the
 * options menu is created, so the main buttons and back key depend on it.
 */
package com.mivavo.apteka.aptekarualpha.activities;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.common.BadgeView;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.fragments.NavigationDrawerFragment;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;
import com.mivavo.apteka.aptekarualpha.views.FlipperCatalog;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogLogin;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogLogout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer fragment's callback interface, so drawer selections arrive in
 * onNavigationDrawerItemSelected.
 */
public class MainActivity extends FragmentActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Assigned only in onCreateOptionsMenu, and only while the drawer is closed; onBackPressed and
     * the main-button listener dereference it without a null check.
     */
    Menu mMenu;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Non-static inner helper created in onCreate; being inner lets it call this activity's
     * findViewById, getFragmentManager and onOptionsItemSelected directly.
     */
    tune_this tune_this;
    /**
     * Stays null until tune_main_buttons first runs; once set it stops a second cart loader and
     * badge from being created on later calls.
     */
    Object cartLoaderCallbacks = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registration must come before tune_this is built, because tune_action_bar and the
        // listeners read the activity back through Utils.getCurrMainActivity(); the Handler is
        // created on the UI thread, so runnables posted to it run there.
        Utils.setCurrMainActivity(this);
        Utils.setHandler(new Handler());
        setContentView(R.layout.activity_main);


        // The auth request is started first, then the custom action bar view is installed; the
        // drawer is wired up afterwards.
        tune_this = new tune_this();
        tune_this.tune_auth();
        tune_this.tune_action_bar();

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();


        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        mNavigationDrawerFragment.selectItem(mNavigationDrawerFragment.mCurrentSelectedPosition);


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        // Re-registers on every resume so Utils again points at this instance and a fresh Handler,
        // even if another instance registered in between.
        Utils.setCurrMainActivity(this);
        Utils.setHandler(new Handler());
        super.onResume();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Drawer positions are not the ITEM keys: position 3 maps to ITEM_ORDERS (2) and position
        // 1 to ITEM_LOGIN (4); any other position, such as 4, opens the catalog.
        switch (position) {
            case 0:
                tune_this.showView(tune_this.ITEM_REGION);
                break;
            case 1:
                tune_this.showView(tune_this.ITEM_LOGIN);
                break;
            case 2:
                tune_this.showView(tune_this.ITEM_FAVORITES);
                break;
            case 3:
                tune_this.showView(tune_this.ITEM_ORDERS);
                break;
            default:
                tune_this.showView(tune_this.ITEM_CATALOG);
        }
    }

    /**
     * Reapplies standard navigation and the saved title, then rebinds the main buttons; it runs
     * from onCreateOptionsMenu, which calls tune_main_buttons again right after.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        setTitleActionBar(mTitle.toString());
        tune_this.tune_main_buttons();


    }

    /**
     * Saves the title in mTitle and posts a runnable that copies it into the custom view's text.
     * The runnable reads mTitle when it runs, so two quick calls both end up showing the second
     * title.
     */
    public void setTitleActionBar(String newTitle) {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        mTitle = newTitle;
        actionBar.setTitle(newTitle);
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Reaches the action bar through the activity registered in Utils, and skips
                // quietly when no custom view or text view exists.
                View view = Utils.getCurrMainActivity().getActionBar().getCustomView();
                if (view != null)
                {
                    TextView textView = (TextView) view.findViewById(R.id.custom_view_action_bar_text);
                    if (textView != null)
                        textView.setText(mTitle);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open no items are inflated, and mMenu keeps its earlier value, which
        // may still be null.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.start_menu, menu);
            restoreActionBar();
            // Each item gets a custom action view; onOptionsItemSelected later recolours these
            // views, so it relies on this step. A missing item yields null and is skipped.
            tuneButton(menu.findItem(R.id.action_home));
            tuneButton(menu.findItem(R.id.action_search));
            tuneButton(menu.findItem(R.id.action_open_menu));
            tuneButton(menu.findItem(R.id.action_cart));
            mMenu = menu;
            tune_this.tune_main_buttons();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Builds a vertical LinearLayout holding an icon ImageButton above white title text and
     * installs it as the item's action view. An action view replaces the item's normal click
     * handling, so the button forwards clicks to onOptionsItemSelected itself. Returns the button,
     * or null when menuItem is null.
     */
    private ImageButton tuneButton(final MenuItem menuItem) {
        ImageButton imageButton = new ImageButton(this);
        if (menuItem != null) {
            imageButton.setBackgroundColor(Color.TRANSPARENT);
            imageButton.setImageDrawable(menuItem.getIcon());
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(menuItem);
                }
            });

            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The same params object, filling the parent on both axes, is shared by the layout and
            // the button.
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(layoutParams);
            imageButton.setLayoutParams(layoutParams);

            linearLayout.addView(imageButton);
            TextView itemMenuText = new TextView(this);
            itemMenuText.setTextColor(Color.WHITE);
            itemMenuText.setGravity(Gravity.TOP | Gravity.CENTER);
            itemMenuText.setText(menuItem.getTitle());
            linearLayout.addView(itemMenuText);
            menuItem.setActionView(linearLayout);
        } else {
            imageButton = null;
        }
        return imageButton;
    }

    @Override
    public void onBackPressed() {
        // Back is turned into the action_back item; if the menu lacks it, findItem returns null,
        // which onOptionsItemSelected also treats as action_back. The default back handling is
        // never called, so the app only closes through the exit dialog.
        MenuItem menuItem = mMenu.findItem(R.id.action_back);
        onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // A null item, for example from a failed findItem lookup, is handled as a back press.
        int id;
        if (item == null)
            id = R.id.action_back;
        else
            id = item.getItemId();

        // Clears the highlight from all four action views first, so only the item handled below
        // ends up coloured.
        if (mMenu != null) {
            int id_menu[] = new int[]{
                    R.id.action_cart,
                    R.id.action_home,
                    R.id.action_search,
                    R.id.action_open_menu
            };
            for (int i : id_menu) {
                if ((mMenu.findItem(i) != null) && (mMenu.findItem(i).getActionView() != null)) {
                    mMenu.findItem(i).getActionView().setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        switch (id) {
            case R.id.action_back:
            // action_back and android.R.id.home share this path; only action_back resets the main
            // buttons and closes an open drawer, which takes the whole press.
            case android.R.id.home: {
                if (id == R.id.action_back) {
                    tune_this.set_back_ground_main_button(getResources().getDrawable(R.drawable.button10_background));
                    if (mNavigationDrawerFragment.isDrawerOpen()) {
                        mNavigationDrawerFragment.mDrawerLayout.closeDrawer(mNavigationDrawerFragment.mFragmentContainerView);
                        return true;
                    }
                }
                final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewBaseFlipper);
                if (viewFlipper != null) {
                    // More than one child means there is an earlier screen, so back shows the
                    // previous one. With a single child, home does nothing further here, while
                    // action_back exits or goes to the catalog.
                    if (viewFlipper.getChildCount() > 1) {
                        viewFlipper.showPrevious();
                        return true;
                    } else if (id == R.id.action_back) {
                        // A lone FlipperCatalog is the root screen, so back asks for confirmation;
                        // Yes dismisses the dialog and finishes the activity, and No only
                        // dismisses it.
                        if (viewFlipper instanceof FlipperCatalog) {
                            final Dialog dialog = Utils.getDialogTemplate(Utils.getCurrMainActivity());
                            TextView textView = (TextView) dialog.findViewById(R.id.textView);
                            textView.setText(getString(R.string.mess_dialog_exit_app));

                            Button button;
                            button = (Button) dialog.findViewById(R.id.button_now);
                            button.setText(getString(android.R.string.yes));
                            dialog.findViewById(R.id.button_now).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }
                            );
                            button = (Button) dialog.findViewById(R.id.button_late);
                            button.setText(android.R.string.no);
                            dialog.findViewById(R.id.button_late).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            dialog.show();
                            // break rather than return: the dialog is shown and the call still
                            // ends in super.onOptionsItemSelected.
                            break;
                        } else {
                            // Any other single-screen flipper goes back to the catalog.
                            tune_this.showView(tune_this.ITEM_CATALOG);
                            return true;
                        }
                    }
                }
            }
            break;
            case R.id.action_home: {
                // Highlights the tapped action view only when a real item was passed; the view is
                // assumed to be the one installed by tuneButton.
                if (item != null) item.getActionView().setBackgroundColor(getResources().getColor(R.color.my_color_0));
                tune_this.showView(tune_this.ITEM_CATALOG);
            }
            break;
            case R.id.action_cart: {
                if (item != null) item.getActionView().setBackgroundColor(getResources().getColor(R.color.my_color_0));
                tune_this.showView(tune_this.ITEM_CART);
            }
            break;
            case R.id.action_search: {
                if (item != null) item.getActionView().setBackgroundColor(getResources().getColor(R.color.my_color_0));
                tune_this.showView(tune_this.ITEM_SEARCH);
            }
            break;
            case R.id.action_open_menu: {
                if (item != null) {
                    item.getActionView().setBackgroundColor(getResources().getColor(R.color.my_color_0));
                    // The drawer is opened only for a non-null item, so a missing menu item leaves
                    // it shut.
                    mNavigationDrawerFragment.mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
            break;
            default: {
            }
        }
        // Every path that has not returned yet ends here, passing the item unchanged, even when it
        // is null.
        return super.onOptionsItemSelected(item);
    }


    public NavigationDrawerFragment getNavigationDrawerFragment() {
        return mNavigationDrawerFragment;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Holds the most recently inflated view.
         */
        View view = null;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Section 0 inflates the catalog flipper layout, and any other section inflates the
            // under-construction layout; showView only ever asks for section 0.
            int key = getArguments().getInt(ARG_SECTION_NUMBER);
            if (key == 0) {
                this.view = inflater.inflate(R.layout.flippercatalog, container, false);
            } else {
                this.view = inflater.inflate(R.layout.under_construction, container, false);
            }
            return view;
        }
    }

    /**
     * The ITEM constants are internal keys for showView, all distinct, and unrelated to drawer
     * positions.
     */
    class tune_this {
        private View.OnClickListener click_listener_main_buttons;
        final public int ITEM_REGION = 0;
        final public int ITEM_ORDERS = 2;
        final public int ITEM_FAVORITES = 11;
        final public int ITEM_LOGIN = 4;
        final public int ITEM_CART = 9;
        final public int ITEM_CATALOG = 8;
        final public int ITEM_SEARCH = 12;

        BadgeView mBadgeView;
        /**
         * Loader id taken from Utils when the cart loader is built; onCreateLoader answers only
         * this id.
         */
        int cntLoader = 0;

        public tune_this() {
            creat_Listeners();
        }

        private void creat_Listeners() {

            click_listener_main_buttons = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The cast holds only while the button's context is the activity itself.
                    MainActivity mainActivity = (MainActivity) v.getContext();
                    // All four buttons get the normal background first, then the tapped one gets
                    // the selected background.
                    set_back_ground_main_button(mainActivity.getResources().getDrawable(R.drawable.button10_background));
                    Drawable selectedDrawable = mainActivity.getResources().getDrawable(R.drawable.button11_background);
                    v.setBackgroundDrawable(selectedDrawable);


                    int id = v.getId();
                    switch (id) {
                        case R.id.main_button_catalog: {
                            // Buttons reuse the menu-item logic through mMenu; if an item is
                            // missing, findItem returns null and the tap acts like back.
                            onOptionsItemSelected(mMenu.findItem(R.id.action_home));
                        }
                        break;
                        case R.id.main_button_cart: {
                            onOptionsItemSelected(mMenu.findItem(R.id.action_cart));
                        }
                        break;
                        case R.id.main_button_search: {
                            onOptionsItemSelected(mMenu.findItem(R.id.action_search));
                        }
                        break;
                        case R.id.main_button_menu: {
                            onOptionsItemSelected(mMenu.findItem(R.id.action_open_menu));
                        }
                        break;
                        default:
                    }
                }
            };

        }

        /**
         * Applies one Drawable to the four main buttons, found through the activity registered in
         * Utils.
         */
        public void set_back_ground_main_button(Drawable d) {
            MainActivity mainActivity = Utils.getCurrMainActivity();
            mainActivity.findViewById(R.id.main_button_catalog).setBackgroundDrawable(d);
            mainActivity.findViewById(R.id.main_button_search).setBackgroundDrawable(d);
            mainActivity.findViewById(R.id.main_button_cart).setBackgroundDrawable(d);
            mainActivity.findViewById(R.id.main_button_menu).setBackgroundDrawable(d);

        }



        /**
         * Installs the custom action bar layout across the full bar; its image button pushes the
         * listinfo layout onto the flipper when one exists.
         */
        public void tune_action_bar() {
            ActionBar actionBar = Utils.getCurrMainActivity().getActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            View view = Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.custon_acrionbar, null);
            actionBar.setCustomView(view, layout);
            final ImageButton imageButton = (ImageButton) view.findViewById(R.id.image_button_actionbar);
            imageButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity mainActivity = Utils.getCurrMainActivity();
                            BaseFlipper baseFlipper = (BaseFlipper) mainActivity.findViewById(R.id.viewBaseFlipper);
                            if (baseFlipper != null) {
                                // Inflating against baseFlipper with attachToRoot false gives the
                                // view the flipper's layout params without adding it; showNext
                                // does the adding.
                                View view1 = mainActivity.getLayoutInflater().inflate(R.layout.listinfo, baseFlipper, false);
                                baseFlipper.showNext(view1);

                            }

                        }
                    }
            );
        }

        /**
         * Sends one ACTION_GET_USER subrequest and stores the returned status under STATE_AUTH,
         * which ITEM_LOGIN reads later. Until the callback runs, the preference keeps its earlier
         * value. A reply missing the object or the status field throws JSONException inside the
         * callback.
         */
        public void tune_auth() {
            StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
            stringEntryBuilder.add(Utils.Auth_login.ACTION_GET_USER, "null");
            new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(), new RequestCallBackApteka() {
                @Override
                public void callBackCall(JSONObject jsonObject) throws JSONException {
                    JSONObject jsonObject_result = Utils.convertJSON(jsonObject);
                    JSONObject jsonObject_GET_USER = jsonObject_result.getJSONObject(Utils.Auth_login.ACTION_GET_USER);
                    String status = jsonObject_GET_USER.getString("status");
                    Utils.storePref("STATE_AUTH", status);
                }
            });
        }

        /**
         * Wires the shared listener onto the four main buttons and resets their backgrounds. On
         * the first call only, it also sets up the cart badge and its loader.
         */
        public void tune_main_buttons() {
            Button button;

            button = (Button) findViewById(R.id.main_button_catalog);
            button.setOnClickListener(click_listener_main_buttons);
            button = (Button) findViewById(R.id.main_button_cart);
            button.setOnClickListener(click_listener_main_buttons);
            // Runs once per activity instance; later calls keep the existing badge and loader.
            if (cartLoaderCallbacks == null)
            {
                mBadgeView = new BadgeView(button.getContext(), button);
                // Watches the cart table and shows its record count on the cart button badge
                class countRecCart implements LoaderManager.LoaderCallbacks{
                    /**
                     * Takes a free loader id from Utils and registers through the activity's
                     * support LoaderManager, which then calls onCreateLoader and delivers cursors
                     * to onLoadFinished.
                     */
                    public countRecCart()
                    {
                        cntLoader = Utils.getCntFreeInstanceLoader();
                        Utils.getCurrMainActivity().getSupportLoaderManager().initLoader(cntLoader, null, this);

                    }
                    @Override
                    public Loader onCreateLoader(int i, Bundle bundle) {
                        CursorLoader cursorLoader = null;
                        // Other ids return null, so only the cart loader is served by this
                        // callback.
                        if (i == cntLoader) {
                            cursorLoader = new CursorLoader(Utils.getCurrMainActivity(),
                                    LocalData.LoaderMetaData.Cart.CONTENT_URI,
                                    LocalData.LoaderMetaData.Cart.PROJECTION,
                                    null,
                                    null,
                                    null);

                        }
                        return cursorLoader;
                    }

                    @Override
                    public void onLoadFinished(Loader loader, Object o) {
                        // The result is the Cursor from the CursorLoader above. A count of 3 shows
                        // "3" on the badge, and a count of 0 hides it.
                        int cnt = ((Cursor)o).getCount();
                        if (cnt > 0)
                        {
                            mBadgeView.setText(Integer.toString(cnt));
                            mBadgeView.show();
                        }
                        else
                        {
                            mBadgeView.hide();
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader loader) {

                    }
                }
                cartLoaderCallbacks = new countRecCart();
            }

            button = (Button) findViewById(R.id.main_button_search);
            button.setOnClickListener(click_listener_main_buttons);
            button = (Button) findViewById(R.id.main_button_menu);
            button.setOnClickListener(click_listener_main_buttons);
            // Resets the buttons to main_menu_background, which differs from the button10
            // background the click listener applies.
            set_back_ground_main_button(Utils.getCurrMainActivity().getResources().getDrawable(R.drawable.main_menu_background));

        }

        public int getCntLoader() {
            return cntLoader;
        }

        public void setCntLoader(int cntLoader) {
            this.cntLoader = cntLoader;
        }

        /**
         * Shows the screen for a key: list screens are inflated and pushed onto the flipper, login
         * opens a dialog, and the catalog reuses the flipper's first child or rebuilds the
         * fragment.
         */
        public void showView(int key_view) {
            BaseFlipper baseFlipper;

            switch (key_view) {
                // With a flipper present, its first child is shown again. Without one, control
                // falls through into default, which loads the catalog fragment; unknown keys such
                // as 5 go there too.
                case ITEM_CATALOG:
                    baseFlipper = (BaseFlipper) findViewById(R.id.viewBaseFlipper);
                    if (baseFlipper != null) {
                        baseFlipper.showNext(baseFlipper.getChildAt(0));
                        break;
                    }
                    // no flipper yet: fall through and load the catalog fragment
                default: {
                    // update the main content by replacing fragments
                    FragmentManager fragmentManager = getFragmentManager();
                    // Replaces the container content with a section-0 fragment tagged "0", whose
                    // layout is the catalog flipper.
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, PlaceholderFragment.newInstance(0), Integer.toString(0))
                            .commit();

                }
                break;
                case ITEM_REGION: {
                    baseFlipper = (BaseFlipper) findViewById(R.id.viewBaseFlipper);
                    if (baseFlipper != null) {
                        View view = getLayoutInflater().inflate(R.layout.listregions, null, false);
                        baseFlipper.showNext(view);

                    }
                }
                break;
                case ITEM_FAVORITES: {
                    baseFlipper = (BaseFlipper) findViewById(R.id.viewBaseFlipper);
                    if (baseFlipper != null) {
                        View view = getLayoutInflater().inflate(R.layout.listfavorites, null, false);
                        baseFlipper.showNext(view);
                    }
                }
                break;
                case ITEM_SEARCH: {
                    // An empty selected-branch id sends the user to the region list first; search
                    // opens only once a branch is chosen.
                    if (Utils.getSelectedBranch().getId().length() == 0)
                        showView(ITEM_REGION);
                    else {
                        baseFlipper = (BaseFlipper) findViewById(R.id.viewBaseFlipper);
                        if (baseFlipper != null) {
                            View view = getLayoutInflater().inflate(R.layout.listsearch, null, false);
                            baseFlipper.showNext(view);
                        }

                    }
                }
                break;
                case ITEM_ORDERS: {
                    baseFlipper = (BaseFlipper) findViewById(R.id.viewBaseFlipper);
                    if (baseFlipper != null) {
                        View view = getLayoutInflater().inflate(R.layout.listorders, null, false);
                        baseFlipper.showNext(view);
                    }

                }
                break;
                case ITEM_CART: {
                    // Same branch check as search: with no branch the region list opens instead of
                    // the cart.
                    if (Utils.getSelectedBranch().getId().length() == 0)
                        showView(ITEM_REGION);
                    else {
                        baseFlipper = (BaseFlipper) findViewById(R.id.viewBaseFlipper);
                        if (baseFlipper != null) {
                            View view = getLayoutInflater().inflate(R.layout.listcart, null, false);
                            baseFlipper.showNext(view);
                        }
                    }
                }
                break;
                case ITEM_LOGIN: {
                    // A stored status of "ok" opens the logout dialog; any other value opens the
                    // login dialog.
                    if (Utils.reStorePref("STATE_AUTH").contentEquals("ok"))
                        new DialogLogout(Utils.getCurrMainActivity()).show();
                    else
                        new DialogLogin(Utils.getCurrMainActivity()).show();
                }
                break;
            }
        }

    }

}
