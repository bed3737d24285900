/*
 * Exercises product search with its suggestions of past queries and the product details page, the
 * info list with its asset pages and feedback form, and the main-button highlight together with
 * back-key handling that ends in the exit dialog. Each test drives the activity held by
 * AppTestBase through its views and reads results from list adapters, cursors, toasts and dialogs.
 * One test reads MainActivity's private mMenu field by reflection, so renaming that field breaks
 * the test.
 */
package com.mivavo.apteka.aptekarualpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.mivavo.apteka.aptekarualpha.activities.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J15 product search, J16 info pages, J17 feedback, J2 navigation. */
public class SearchInfoNavTest extends AppTestBase {

    /**
     * Searches for "ибу", checks the single hit's cursor columns (id, name, image URI), then the
     * suggestions, an empty result, and finally the details page of the hit.
     */
    @Test
    public void searchFindsProductsRemembersQueryAndOpensDetails() throws Exception {
        selectBranch("64", "Москва", "300");
        find(R.id.main_button_search).performClick();
        settle();
        final SearchView search = find(R.id.search_view);
        final ListView results = first(flipper().getCurrentView(), ListView.class);
        search.setQuery("ибу", true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() == 1;
            }
        });
        final Cursor found = (Cursor) results.getAdapter().getItem(0);
        assertEquals("5002", found.getString(0));
        assertEquals("Ибупрофен таблетки", found.getString(1));
        // Column 2 is an image URI; the wait lasts until a file exists at its path, so the image
        // has been stored on the device.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(Uri.parse(found.getString(2)).getPath()).exists();
            }
        });

        // Typing without submitting fills the suggestions: "иб", a prefix of the submitted "ибу",
        // returns that query in cursor column 1, while "пар" returns nothing.
        search.setQuery("иб", false);
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("ибу", suggestions.getString(1));
        search.setQuery("пар", false);
        assertEquals(0, search.getSuggestionsAdapter().getCursor().getCount());

        search.setQuery("zzz", true);
        // A query without hits gives one toast made of for_query, a newline, the query, a newline
        // and nothing_found.
        toastSays(activity.getString(R.string.for_query) + "\nzzz\n" + activity.getString(R.string.nothing_found));

        // The search is run again so that the list has the hit to click.
        search.setQuery("ибу", true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() == 1;
            }
        });
        clickRow(results, 0);
        final View details = flipper().getCurrentView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The price arrives after the details view is shown, written with a comma as
                // decimal separator and the "руб." suffix.
                return "67,00 руб.".equals(text(details, R.id.prod_add_price));
            }
        });
        assertEquals("Ибупрофен таблетки", text(details, R.id.prod_add_name_drug));
    }

    /**
     * Opens the info list from the action bar's custom button; of its three rows, 0 and 1 load
     * asset pages and 2 opens the feedback form.
     */
    @Test
    public void infoPagesAndFeedbackForm() throws Exception {
        activity.getActionBar().getCustomView().findViewById(R.id.image_button_actionbar).performClick();
        settle();
        ListView info = flipper().getCurrentView().findViewById(R.id.list_info);
        assertEquals(3, info.getAdapter().getCount());
        String[] pages = {"make_order.html", "rules_delivery_order.html"};
        for (int row = 0; row < 2; row++) {
            clickRow(info, row);
            WebView page = (WebView) flipper().getCurrentView();
            assertEquals("file:///android_asset/" + pages[row], shadowOf(page).getLastLoadedUrl());
            activity.onBackPressed();
            settle();
        }
        clickRow(info, 2);
        View form = flipper().getCurrentView();
        ((EditText) form.findViewById(R.id.editText_email_call_back)).setText("ivan@mail");
        ((EditText) form.findViewById(R.id.editText_mess_call_back)).setText("Нет в наличии");
        form.findViewById(R.id.button_mess_call_back).performClick();
        toastSays(activity.getString(R.string.email_or_mess_not_right));
        ((EditText) form.findViewById(R.id.editText_email_call_back)).setText("ivan@mail.ru");
        form.findViewById(R.id.button_mess_call_back).performClick();
        toastSays(activity.getString(R.string.message_call_back_sended_succes));
    }

    @Test
    public void mainButtonMarksItsItemAndBackOnCatalogRootAsksToExit() throws Exception {
        find(R.id.main_button_catalog).performClick();
        settle();
        // Reflection reads MainActivity's private mMenu, and after the catalog button the home
        // item's action view must have the my_color_0 background.
        Field menu = MainActivity.class.getDeclaredField("mMenu");
        menu.setAccessible(true);
        ColorDrawable marked = (ColorDrawable) ((Menu) menu.get(activity)).findItem(R.id.action_home).getActionView().getBackground();
        assertEquals(activity.getResources().getColor(R.color.my_color_0), marked.getColor());

        selectBranch("64", "Москва", "300");
        // Opening catalog row 1 adds a second view to the flipper, and back removes it again.
        clickRow((ListView) flipper().getCurrentView().findViewById(R.id.ListCatalog_v02), 1);
        assertEquals(2, flipper().getChildCount());
        activity.onBackPressed();
        settle();
        assertEquals(1, flipper().getChildCount());

        // On the catalog root, back shows the exit dialog: button_late keeps the activity, and on
        // a second back press button_now finishes it; each back press shows a new dialog.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mess_dialog_exit_app), text(exit.getWindow().getDecorView(), R.id.textView));
        exit.findViewById(R.id.button_late).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_now).performClick();
        assertTrue(activity.isFinishing());
    }
}
