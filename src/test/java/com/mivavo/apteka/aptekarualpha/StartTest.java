/*
 * Waits for the catalog list to hold and lay out six root sections, then checks their titles in
 * order, the action bar title, the stored auth state and the five drawer rows. The image is made
 * by drawing the window's decor view into an ARGB_8888 bitmap.
 */
package com.mivavo.apteka.aptekarualpha;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.common.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * J1, and the app's start here: MainActivity against the shop server stand-in shows the catalog's
 * root sections from the server. It also writes target/start.png and prints the title and rows.
 */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsRootSectionsFromServer() throws Exception {
        final ListView catalog = find(R.id.ListCatalog_v02);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both counts are needed, because the adapter can hold six items before the
                // ListView has made six child views, and the loop below reads the child views.
                return catalog.getAdapter().getCount() == 6 && catalog.getChildCount() == 6;
            }
        });
        settle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < catalog.getChildCount(); i++)
            rows.add(((TextView) catalog.getChildAt(i).findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Лекарственные средства", "Витамины", "Гигиена", "Медицинские изделия",
                "Мама и малыш", "Косметика"), rows);
        String title = ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.custom_view_action_bar_text)).getText().toString();
        assertEquals(activity.getString(R.string.text_header_app_catalog), title);
        // With nobody logged in, the STATE_AUTH preference reads "fail" at start.
        assertEquals("fail", Utils.reStorePref("STATE_AUTH"));
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(5, drawer.getAdapter().getCount());

        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder there makes
        // FileOutputStream throw.
        FileOutputStream out = new FileOutputStream("target/start.png");
        // For PNG the quality argument is ignored, since the format is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Action bar title: " + title);
        System.out.println("Catalog rows: " + rows);
    }
}
