/*
 * Starts from the details screen of one catalog product in branch 64 and follows it into favorites
 * and into the cart. Favorites must list the product with its price, open a details screen whose
 * amount is counted on its own, and drop the row on delete. The cart must show a badge count,
 * clamp amounts through the plus button and through typed text to the stock of 3, and keep the
 * total in step. It must also disable sending once the product is removed. Many waits also require
 * no running async tasks, so each change is finished before the next click.
 */
package com.mivavo.apteka.aptekarualpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.mivavo.apteka.aptekarualpha.common.BadgeView;
import com.mivavo.apteka.aptekarualpha.common.Utils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J5 favorites and J6 cart, from the details screen of a catalog product. */
public class FavoritesCartTest extends AppTestBase {

    /** Opens the details of the first painkiller (stock 3, 50 roubles in branch 64). */
    private View openDetails() throws Exception {
        // The taps are the section, the subsection and product position 1.
        selectBranch("64", "Москва", "300");
        return openCatalog(0, 0, 1);
    }

    @Test
    public void favoriteIsListedOpensDetailsAndIsDeleted() throws Exception {
        View details = openDetails();
        // One plus click takes the amount from 1 to 2 before the product is saved. Saving changes
        // the favorites label to the added text.
        details.findViewById(R.id.imageButton2).performClick();
        assertEquals("2", text(details, R.id.textView_amount));
        details.findViewById(R.id.prod_add_to_favorites).performClick();
        assertEquals(activity.getString(R.string.action_added_to_favorites), text(details, R.id.text_view_prod_add_to_favorites));

        // Drawer position 2 opens the favorites list. The wait is on laid-out children, so the row
        // views can be read directly.
        drawer(2);
        final ListView list = first(flipper().getCurrentView(), ListView.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        assertEquals("Парацетамол таблетки", text(list.getChildAt(0), R.id.textview_name_drug));
        assertEquals("50,00 руб.", text(list.getChildAt(0), R.id.textview_price));

        clickRow(list, 0);
        final View opened = flipper().getCurrentView();
        // The opened screen is ready once the price from the server is shown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "50,00 руб.".equals(text(opened, R.id.prod_add_price));
            }
        });
        // + counts from this screen's amount, not from the one below it
        opened.findViewById(R.id.imageButton2).performClick();
        assertEquals("2", text(opened, R.id.textView_amount));
        activity.onBackPressed();
        settle();

        // The row's delete button empties the list. The screen then contains the view with id
        // phone_favorites.
        list.getChildAt(0).findViewById(R.id.button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });
        assertNotNull(flipper().getCurrentView().findViewById(R.id.phone_favorites));
    }

    @Test
    public void cartRowFollowsStockTotalAndBadge() throws Exception {
        View details = openDetails();
        // Adding disables the add button, and the cart badge becomes visible with the count 1.
        details.findViewById(R.id.prod_add_to_cart).performClick();
        assertFalse(details.findViewById(R.id.prod_add_to_cart).isEnabled());
        final BadgeView badge = first(activity.getWindow().getDecorView(), BadgeView.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("1", badge.getText().toString());

        find(R.id.main_button_cart).performClick();
        settle();
        final View cart = flipper().getCurrentView();
        assertEquals(R.id.view_list_cart, cart.getId());
        final ListView list = first(cart, ListView.class);
        // The wait is for two laid-out children; row 0 is the product row whose amount field and
        // plus button are used.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        final View row = list.getChildAt(0);
        final EditText amount = row.findViewById(R.id.textEdit_item_list_cart);
        // the row's plus button (the binder gives it the row position as id)
        View plus = ((ViewGroup) amount.getParent()).getChildAt(2);
        // Each expected amount is min(i + 2, 3): 2, then 3, then 3 again, where the click is held
        // at stock and the toast ends with the available 3. Each step also waits for async tasks
        // to finish so the next click starts from the saved amount.
        for (int i = 0; i < 3; i++) {
            plus.performClick();
            final String expected = Integer.toString(Math.min(i + 2, 3));
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return expected.equals(amount.getText().toString()) && Utils.getCnt_runing_async_task() == 0;
                }
            });
            settle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.available_amount) + "\n3"));
        // The total follows the final amount: 3 × 50 = 150, shown as "150,00 руб.". With that
        // total the send button is enabled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(cart, R.id.common_sum).equals(activity.getString(R.string.common_sum_cart) + " 150,00 руб.");
            }
        });
        assertTrue(cart.findViewById(R.id.button_send_order).isEnabled());

        // typed amounts: zero, negative and non-numeric become 1 while the product is in stock
        for (String typed : new String[]{"0", "-2", "abc"}) {
            // The IME done action commits each typed text. Each case waits for the field to read 1
            // and for async work to end before the next one starts.
            amount.setText(typed);
            amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "1".equals(amount.getText().toString()) && Utils.getCnt_runing_async_task() == 0;
                }
            });
            settle();
        }

        // Deleting the product leaves one adapter item and hides the badge. With nothing to order,
        // send is disabled again.
        list.getChildAt(0).findViewById(R.id.button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1 && badge.getVisibility() == View.GONE;
            }
        });
        assertFalse(cart.findViewById(R.id.button_send_order).isEnabled());
    }
}
