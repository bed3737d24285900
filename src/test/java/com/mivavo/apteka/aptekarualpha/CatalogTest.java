/*
 * Walks the catalog for branch 64 by tapping rows through openCatalog, waiting on list row counts
 * and reading product names from each row cursor's "json" column. Covers the first page of ten
 * products and the extra rows loaded on reaching the end. It also covers the stored end-of-section
 * marker and how it is reset when the section is reopened, the sort button, and the product
 * details screen. The details checks include amount clamping, the full-size image and the
 * zero-price announce case. Each test depends on the order of rows served for that branch.
 */
package com.mivavo.apteka.aptekarualpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.common.Utils;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J3: sections, a section's products for the selected branch, paging, sorting. */
public class CatalogTest extends AppTestBase {

    /**
     * The returned list is the catalog list of whatever screen the taps end on.
     */
    private ListView openSection(int... rows) throws Exception {
        return openCatalog(rows).findViewById(R.id.ListCatalog_v02);
    }

    /**
     * Adapter positions include header views, so the row index is shifted by the header count
     * before the item is read.
     */
    private static String name(ListView list, int row) throws Exception {
        return name(list.getAdapter().getItem(row + list.getHeaderViewsCount()));
    }

    /**
     * Each adapter item is a cursor positioned on its row. The product's name is parsed from the
     * JSON text in its "json" column.
     */
    private static String name(Object cursor) throws Exception {
        android.database.Cursor c = (android.database.Cursor) cursor;
        return new JSONObject(c.getString(c.getColumnIndex("json"))).getString("name");
    }

    /**
     * Selecting the last row and settling lays it out. The list's own scroll listener is then
     * called with SCROLL_STATE_IDLE so its end-of-list handling runs as after a real scroll stops.
     */
    private void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void sectionShowsBranchProductsTenAtATimeAndSorts() throws Exception {
        selectBranch("64", "Москва", "300");
        // Tapping row 0 of the top sections opens its subsections, and that list has two rows.
        // Tapping row 0 again opens the first subsection's products.
        ListView subsections = openSection(0);
        waitFor(rows(subsections, 2));
        assertEquals("Обезболивающие", name(subsections, 0));

        final ListView products = openSection(0);
        waitFor(rows(products, 10));
        assertEquals("Парацетамол таблетки", name(products, 0));
        TextView price = products.getAdapter().getView(1, null, products).findViewById(R.id.textView);
        assertEquals("50,00 руб.", price.getText().toString());

        // The first scroll to the end loads three more rows (13 in all). The second finds no more
        // and stores the branch id "64" under the section's end marker. The third only shows the
        // end-of-list toast.
        scrollToEnd(products);
        waitFor(rows(products, 13));
        scrollToEnd(products);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "64".equals(Utils.reStorePref("PREFIX_STORE_END_SECTION1001"));
            }
        });
        scrollToEnd(products);
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.end_list)));

        // Opened again, the section's list counts as not fully loaded for this branch.
        activity.onBackPressed();
        settle();
        final ListView again = openSection(0);
        // Reopening the section clears the marker to an empty string, so paging starts again for
        // this branch.
        assertEquals("", Utils.reStorePref("PREFIX_STORE_END_SECTION1001"));
        waitFor(rows(again, 13));

        // The sort control on a row reloads the list from its first page, back to 10 rows, with a
        // different product first.
        again.getAdapter().getView(0, null, again).findViewById(R.id.button_order_price).performClick();
        waitFor(rows(again, 10));
        assertEquals("Темпалгин таблетки", name(again, 0));
    }

    /** J4: the details of a catalog product; the amount stays within the branch's stock. */
    @Test
    public void productDetailsShowServerDataAndClampAmount() throws Exception {
        selectBranch("64", "Москва", "300");
        // The taps are the section, the subsection and list position 1, which the name check shows
        // is the first product.
        View details = openCatalog(0, 0, 1);
        assertEquals(R.id.view_product_details, details.getId());
        assertEquals("Парацетамол таблетки", text(details, R.id.prod_add_name_drug));
        assertEquals("50,00 руб.", text(details, R.id.prod_add_price));
        ListView list = details.findViewById(R.id.list_product_detail);
        // The details list has four property rows, and row 1 holds the value "Озон".
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Озон", ((Map<?, ?>) list.getAdapter().getItem(1)).get("value"));

        // From an amount of 1, the first two plus clicks reach 2 and 3. The third is held at the
        // stock of 3 and shows the available-amount toast.
        for (int i = 0; i < 3; i++)
            details.findViewById(R.id.imageButton2).performClick();
        settle();
        assertEquals("3", text(details, R.id.textView_amount));
        assertEquals(activity.getString(R.string.available_amount) + "\n3", ShadowToast.getTextOfLatestToast());
        details.findViewById(R.id.imageButton1).performClick();
        assertEquals("2", text(details, R.id.textView_amount));

        // Tapping the image opens a full-size view whose URL ends with the product id 5001.
        details.findViewById(R.id.prod_add_webView).performClick();
        settle();
        WebView big = flipper().getCurrentView().findViewById(R.id.webView2);
        assertTrue(shadowOf(big).getLastLoadedUrl().endsWith("/img/5001-full.png"));
    }

    /** A price of "0" shows the announce text, hides ordering, and opens the feedback form. */
    @Test
    public void zeroPriceAnnouncesAndOpensFeedback() throws Exception {
        selectBranch("64", "Москва", "300");
        // The third row of the second subsection is a product whose price is "0".
        View details = openCatalog(0, 1, 2);
        assertEquals(activity.getString(R.string.announce_a_sale), text(details, R.id.prod_add_price));
        assertEquals(View.INVISIBLE, details.findViewById(R.id.prod_add_to_cart).getVisibility());
        // With a zero price, the price text itself becomes the link to the feedback form.
        details.findViewById(R.id.prod_add_price).performClick();
        settle();
        assertEquals(R.id.form_call_back, flipper().getCurrentView().getId());
    }

}
