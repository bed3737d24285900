/*
 * Drives the account and order screens of a running MainActivity under Robolectric, with
 * AppTestBase helpers that pump the main looper until a condition holds. A typical flow logs in
 * through the drawer's login dialog and fills the local cart by inserting rows straight into the
 * cart content provider. It then picks branch and pharmacy through Utils, presses the cart's send
 * button and checks toasts, dialogs, the flipper's current screen and the STATE_AUTH preference.
 * That preference reads "ok" after a successful login and "fail" after a rejected login or a
 * logout. Steps within a test depend on order, and the cart view returned by openCartAndSend is
 * reused for later clicks.
 */
package com.mivavo.apteka.aptekarualpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogInfo;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogLogin;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogLogout;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogSMS;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J11 login, J12 logout, J13 SMS, J7 sending an order, J14 order history. */
public class AccountOrderTest extends AppTestBase {

    /** Types digits into a masked phone field one key at a time. */
    private static void typePhone(EditText field, String digits) throws Exception {
        // Focusing and settling first lets the field's mask place the cursor. Each digit is then
        // inserted at the current selection start, as a keyboard would insert it, so the mask's
        // own handling moves the cursor past the fixed characters. For "9161234567" the field ends
        // as the masked number checked in login().
        field.requestFocus();
        settle();
        for (char digit : digits.toCharArray())
            field.getText().insert(field.getSelectionStart(), Character.toString(digit));
    }

    /**
     * Drawer position 1 shows the login dialog while logged out and the logout dialog once logged
     * in. The type is asserted before its fields are looked up.
     */
    private Dialog loginDialog(String digits, String password) throws Exception {
        drawer(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogLogin);
        typePhone((EditText) dialog.findViewById(R.id.editText_phone_dialog_login), digits);
        ((EditText) dialog.findViewById(R.id.edittext_pass_dialog_login)).setText(password);
        return dialog;
    }

    private void login() throws Exception {
        // This phone and password pair is the one these tests expect the server to accept. The
        // field must already show the full masked form before the button is pressed.
        Dialog dialog = loginDialog("9161234567", "1234");
        assertEquals("+7(916)123-45-67", ((EditText) dialog.findViewById(R.id.editText_phone_dialog_login)).getText().toString());
        dialog.findViewById(R.id.button_login_dialog_login).performClick();
        // Both the success toast and a stored STATE_AUTH of "ok" are awaited, so later steps run
        // only after the app treats the user as logged in.
        toastSays(activity.getString(R.string.mess_auth_succes));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "ok".equals(Utils.reStorePref("STATE_AUTH"));
            }
        });
    }

    /**
     * Writes a cart row directly through the content resolver, not through the product screens.
     * All values are strings, and the branch is fixed at "64" to match the branch these tests
     * select.
     */
    private void addToCart(String id, String name, String amount, String price) {
        ContentValues row = new ContentValues();
        row.put("drug_id", id);
        row.put("name", name);
        row.put("amount", amount);
        row.put("price", price);
        row.put("branch", "64");
        activity.getContentResolver().insert(LocalData.LoaderMetaData.Cart.CONTENT_URI, row);
    }

    /**
     * Only the id matters to the order request; the pharmacy title shown after sending comes back
     * from the server, as the confirmation check expects.
     */
    private void selectPharmacy(String id) {
        Utils.setSelectedPharmacy(new HListHItem().setId(id).setTitle("pharmacy " + id));
    }

    /**
     * The cart screen is captured as the flipper's current view right after the cart button, and
     * the same view is returned so callers can press send again. The click waits until the send
     * button exists and is enabled, because it is not usable while the cart is still loading.
     */
    private View openCartAndSend() throws Exception {
        find(R.id.main_button_cart).performClick();
        settle();
        final View cart = flipper().getCurrentView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View send = cart.findViewById(R.id.button_send_order);
                return send != null && send.isEnabled();
            }
        });
        cart.findViewById(R.id.button_send_order).performClick();
        settle();
        return cart;
    }

    @Test
    public void loginSendOrderSeeHistoryAndLogout() throws Exception {
        login();
        // A minimum sum of 300 is below the cart total of 3 × 50 + 4 × 67 = 150 + 268 = 418, so
        // the minimum-sum check passes. The same 418 appears in the history row later.
        selectBranch("64", "Москва", "300");
        selectPharmacy("1");
        addToCart("5001", "Парацетамол таблетки", "3", "50.00");
        addToCart("5002", "Ибупрофен таблетки", "4", "67.00");
        openCartAndSend();
        // The confirmation screen is recognised by its first text view appearing in the flipper's
        // current view.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return flipper().getCurrentView().findViewById(R.id.tv_order_created_1) != null;
            }
        });
        // The order number and the pharmacy name are the server's answer to the send, not values
        // set by the test.
        assertTrue(text(flipper().getCurrentView(), R.id.tv_order_created_1).startsWith(activity.getString(R.string.order_created_1) + " № А-1001 от "));
        assertTrue(text(flipper().getCurrentView(), R.id.tv_order_created_2).startsWith("Аптека на Тверской"));
        // A successful send must also empty the local cart table.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getContentResolver().query(LocalData.LoaderMetaData.Cart.CONTENT_URI, null, null, null, null).getCount() == 0;
            }
        });

        // Drawer position 3 opens the order history, which must list exactly the one order just
        // sent.
        drawer(3);
        final ExpandableListView orders = first(flipper().getCurrentView(), ExpandableListView.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return orders.getExpandableListAdapter() != null && orders.getExpandableListAdapter().getGroupCount() == 1;
            }
        });
        // The group row's text view is found by id 0 inside the view the adapter builds.
        String group = ((TextView) orders.getExpandableListAdapter().getGroupView(0, false, null, orders).findViewById(0)).getText().toString();
        // The sum is shown with a comma decimal and " руб.", followed by the status text from the
        // server.
        assertTrue(group, group.startsWith("А-1001 от ") && group.endsWith("сумма:418,00 руб. статус: \"принят (заказ принят сайтом)\""));
        assertEquals(3, orders.getExpandableListAdapter().getChildrenCount(0));

        // Now that the user is logged in, the same drawer entry opens the logout dialog instead of
        // login.
        drawer(1);
        Dialog logout = ShadowDialog.getLatestDialog();
        assertTrue(logout instanceof DialogLogout);
        logout.findViewById(R.id.button_login_dialog_logout).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "fail".equals(Utils.reStorePref("STATE_AUTH"));
            }
        });
        // Opening history while logged out must bring up a showing login dialog rather than the
        // list.
        drawer(3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof DialogLogin && ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void wrongPasswordAndSmsAnswersComeFromServer() throws Exception {
        // A wrong password makes the server refuse the login. The toast text is the server's
        // message, not an app string.
        final Dialog dialog = loginDialog("9161234567", "bad");
        dialog.findViewById(R.id.button_login_dialog_login).performClick();
        toastSays("Неверный телефон или пароль");
        // the dialog comes back after the toast
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog.isShowing();
            }
        });
        // The rejected login leaves the auth state as "fail".
        assertEquals("fail", Utils.reStorePref("STATE_AUTH"));

        // Requesting an SMS from the login dialog for the accepted phone number yields the success
        // toast.
        dialog.findViewById(R.id.dialog_login_button_get_sms).performClick();
        toastSays(activity.getString(R.string.sms_send_sucess));

        // The SMS dialog is built and shown directly. For the number 9000000000 the request is
        // expected to fail with the failure toast.
        DialogSMS sms = new DialogSMS(activity);
        sms.show();
        typePhone((EditText) sms.findViewById(R.id.editText_phone_dialog_sms), "9000000000");
        sms.findViewById(R.id.button_get_sms_dialog_sms).performClick();
        toastSays(activity.getString(R.string.sms_send_failut));
    }

    /** Each failed check of the send chain stops it with its message. */
    @Test
    public void sendChainStopsAtEachFailedCheck() throws Exception {
        // With a minimum sum of 1000 and a cart of 10 × 50 = 500, each check in the chain can be
        // made to fail in turn. The first press, made while logged out, stops at the login dialog.
        selectBranch("64", "Москва", "1000");
        addToCart("5001", "Парацетамол таблетки", "10", "50.00");
        View cart = openCartAndSend();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLogin);
        ShadowDialog.getLatestDialog().dismiss();

        // After logging in, the next check reached is the minimum sum. Its toast shows the branch
        // minimum formatted as "1000,00 руб.".
        login();
        cart.findViewById(R.id.button_send_order).performClick();
        toastSays(activity.getString(R.string.min_sum_order) + "\n1000,00 руб.");

        // Lowering the minimum to 300 lets 500 pass, so the chain stops at the missing pharmacy
        // and switches to the pharmacy search screen. Going back returns to the cart.
        selectBranch("64", "Москва", "300");
        cart.findViewById(R.id.button_send_order).performClick();
        settle();
        toastSays(activity.getString(R.string.need_select_point_delivery));
        assertEquals(R.id.view_search_pharmacy, flipper().getCurrentView().getId());
        activity.onBackPressed();
        settle();

        // With a pharmacy chosen, the server's stock check stops the order. The requested 10
        // exceeds the 3 available, and the info dialog reports that.
        selectPharmacy("1");
        cart.findViewById(R.id.button_send_order).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof DialogInfo;
            }
        });
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString()
                .contains(activity.getString(R.string.too_much) + "\n" + activity.getString(R.string.amount_available) + " - 3"));

        // A null selection updates every cart row, here the single row, to amount 2. With a
        // minimum of 100, 2 × 50 = 100 passes. Pharmacy 4 is then rejected by the server as
        // outside the region.
        ContentValues two = new ContentValues();
        two.put("amount", "2");
        activity.getContentResolver().update(LocalData.LoaderMetaData.Cart.CONTENT_URI, two, null, null);
        selectBranch("64", "Москва", "100");
        selectPharmacy("4");
        settle();
        cart.findViewById(R.id.button_send_order).performClick();
        toastSays("Аптека не найдена в выбранном регионе\n");
    }
}
