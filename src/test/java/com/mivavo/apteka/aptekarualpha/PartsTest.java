/*
 * Tests app parts directly rather than through whole user flows. LocalData is driven through the
 * content resolver for id-based routing and refused requests. MyStringFormat fills and clears
 * phone-mask slots while tracking the cursor. HListAdapter opens and closes tree nodes. A freshly
 * built FlipperOrders is checked for its first screen. Each test uses the activity from
 * AppTestBase only as a context and resolver.
 */
package com.mivavo.apteka.aptekarualpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HItem;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListAdapter;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.MyStringFormat;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.views.FlipperOrders;

import java.util.ArrayList;

import org.junit.Test;

/** J18 LocalData under its authority, J19 HListAdapter, MyStringFormat and FlipperOrders. */
public class PartsTest extends AppTestBase {

    /**
     * Passes only if the call throws UnsupportedOperationException. A normal return fails with
     * "accepted", and any other exception propagates.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void localDataRoutesRowsByIdAndRefusesOthers() {
        final ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("drug_id", "5001");
        values.put("amount", "1");
        // The first insert into the fresh cart table gets id 1, and the returned URI appends it to
        // the cart path.
        final Uri row = resolver.insert(LocalData.LoaderMetaData.Cart.CONTENT_URI, values);
        values.put("drug_id", "5002");
        resolver.insert(LocalData.LoaderMetaData.Cart.CONTENT_URI, values);
        assertEquals("content://com.mivavo.apteka.apteka_v0001_cart/cart/1", row.toString());

        // A row URI narrows the query to that row. Combined with a selection that matches another
        // drug, it returns nothing.
        Cursor one = resolver.query(row, LocalData.LoaderMetaData.Cart.PROJECTION, null, null, null);
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals("5001", one.getString(one.getColumnIndex("drug_id")));
        // the id and the caller's selection both apply
        assertEquals(0, resolver.query(row, null, "drug_id = ?", new String[]{"5002"}, null).getCount());

        values.clear();
        values.put("amount", "3");
        // Update and delete through the row URI each touch exactly one row, so one of the two
        // inserted rows remains.
        assertEquals(1, resolver.update(row, values, null, null));
        assertEquals(1, resolver.query(LocalData.LoaderMetaData.Cart.CONTENT_URI, null, "amount = ?", new String[]{"3"}, null).getCount());
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(1, resolver.query(LocalData.LoaderMetaData.Cart.CONTENT_URI, null, null, null, null).getCount());

        values.clear();
        values.put("type_cache", "t");
        resolver.insert(LocalData.LoaderMetaData.Cache.CONTENT_URI, values);
        // Two identical cache rows are inserted, yet the "one" path returns a single row although
        // both match.
        resolver.insert(LocalData.LoaderMetaData.Cache.CONTENT_URI, values);
        Uri cacheOne = LocalData.LoaderMetaData.Cache.CONTENT_URI.buildUpon().appendPath("one").build();
        assertEquals(1, resolver.query(cacheOne, null, "type_cache = ?", new String[]{"t"}, null).getCount());

        // Inserting at a row URI is refused, and so is any query on a path the provider does not
        // route, such as "orders".
        refused(new Runnable() {
            public void run() {
                resolver.insert(row, new ContentValues());
            }
        });
        refused(new Runnable() {
            public void run() {
                resolver.query(LocalData.LoaderMetaData.BASE_CONTENT_URI.buildUpon().appendPath("orders").build(), null, null, null, null);
            }
        });
    }

    @Test
    public void phoneMaskFillsSlotsSkipsFixedCharactersAndRestoresPlaceholders() {
        String mask = activity.getString(R.string.phone_template);
        MyStringFormat format = new MyStringFormat(mask, '_');
        EditText field = new EditText(activity);
        field.setText(mask);
        // The cursor starts at 3, the first slot after the three fixed characters of the mask.
        assertEquals(3, format.getCursorPosition());
        // Each digit is inserted into the current text at the format's cursor and handed over with
        // that position. After six digits the cursor is at 11, having skipped ")" and "-".
        for (char digit : "916123".toCharArray()) {
            int at = format.getCursorPosition();
            String typed = field.getText().toString();
            format.setStringAfterInputCharacter(field, typed.substring(0, at) + digit + typed.substring(at), at);
        }
        assertEquals("+7(916)123-__-__", field.getText().toString());
        assertEquals(11, format.getCursorPosition());

        String typed = field.getText().toString();
        // Removing the character at 9 restores its placeholder and leaves the cursor there.
        format.setStringAfterInputCharacter(field, typed.substring(0, 9) + typed.substring(10), 9);
        assertEquals("+7(916)12_-__-__", field.getText().toString());
        assertEquals(9, format.getCursorPosition());
        // Focusing at position 0 moves the cursor to 9, which is the first empty slot here.
        format.initFocusCursorPosition(0);
        assertEquals(9, format.getCursorPosition());
    }

    @Test
    public void hierarchyListOpensAndClosesNodes() {
        HListHItem root = new HListHItem().setTitle("Лекарства").setId("1");
        HListHItem child = new HListHItem().setTitle("Обезболивающие").setId("2");
        child.addChild(new HListHItem().setTitle("Таблетки").setId("3"));
        root.addChild(child);
        ArrayList<HItem> items = new ArrayList<HItem>();
        items.add(root);
        HListAdapter adapter = new HListAdapter(activity);
        adapter.setItems(items);
        // Only the root is visible at first. Opening the root and then its child makes three rows.
        assertEquals(1, adapter.getCount());
        adapter.clickOnItem(0);
        adapter.clickOnItem(1);
        assertEquals(3, adapter.getCount());
        TextView title = adapter.getView(2, null, null).findViewById(R.id.title);
        assertEquals("Таблетки", title.getText().toString());
        // The third-level title is indented by 30 of left padding.
        assertEquals(30, title.getPaddingLeft());
        // Closing the root hides both of its descendants. Reopening it shows only its direct
        // child, so the child comes back closed.
        adapter.clickOnItem(0);
        assertEquals(1, adapter.getCount());
        adapter.clickOnItem(0);
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void ordersFlipperOpensOnTheOrdersList() throws Exception {
        FlipperOrders orders = new FlipperOrders(activity);
        // The new flipper holds only the orders list. After settling, the action bar shows the
        // order-list title.
        assertEquals(1, orders.getChildCount());
        assertEquals(R.id.view_list_orders, orders.getChildAt(0).getId());
        settle();
        assertEquals(activity.getString(R.string.title_list_order), activity.getActionBar().getTitle().toString());
    }
}
