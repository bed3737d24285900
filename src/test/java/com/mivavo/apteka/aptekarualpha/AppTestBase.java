package com.mivavo.apteka.aptekarualpha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

import shopserver.ShopServer;

/**
 * Each test gets a fresh shop server stand-in (its data file, nothing kept) and a MainActivity
 * started against it, as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealViewAnimator.class)
public abstract class AppTestBase {
    protected ShopServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        server = new ShopServer(new File(System.getProperty("apteka.data", "stubs/server/shop-data.json")), 0);
        System.setProperty("apteka.server", "http://127.0.0.1:" + server.port() + "/appapi/index.php");
        Utils.COOKIE_PHPSESSID_VALUE = null;
        Utils.COOKIE_geoip_data_VALUE = null;
        Utils.pharmacy_to_map = new ArrayList<HListHItem>();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Utils.reStorePref("STATE_AUTH") != null && Utils.getCnt_runing_async_task() == 0;
            }
        });
    }

    @After
    public void stopServer() {
        // a wait dialog still open would call back into the next test
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        server.stop();
    }

    /** Runs the main looper, and lets background requests and loaders go on, until it holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets queued work, background threads and the flipper animations (300 ms) run. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Selects a branch as ListBranch does. */
    protected static void selectBranch(String id, String title, String minSum) {
        HListHItem branch = new HListHItem().setId(id).setTitle(title);
        branch.setMinSum(minSum);
        Utils.setSelectedBranch(branch);
    }

    protected BaseFlipper flipper() {
        return find(R.id.viewBaseFlipper);
    }

    /** Taps a list row, as a finger would, and lets the screen change. */
    protected static void clickRow(ListView list, int position) throws Exception {
        list.setSelection(position);
        settle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Touches the view at (x, y) of its own area and lifts the finger, as the screen sends a tap. */
    protected static void tap(View view, float x, float y) throws Exception {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            ShadowUiAutomation.injectInputEvent(event);
        }
        settle();
    }

    /** Taps the given rows of the catalog's screens one after another; answers the screen then shown. */
    protected View openCatalog(int... rows) throws Exception {
        for (final int row : rows) {
            final ListView list = flipper().getCurrentView().findViewById(R.id.ListCatalog_v02);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getCount() > row;
                }
            });
            clickRow(list, row);
        }
        return flipper().getCurrentView();
    }

    protected void drawer(int position) throws Exception {
        clickRow((ListView) activity.getNavigationDrawerFragment().getView(), position);
    }

    protected static void toastSays(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The list shows that many rows below its headers. */
    protected static Callable<Boolean> rows(final ListView list, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count + list.getHeaderViewsCount();
            }
        };
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
