/*
 * A ListView that shows the cart rows stored in the local Cart provider, lets the user change
 * amounts or remove rows, and submits the cart as an order. A CursorLoader queries the Cart URI,
 * and onLoadFinished puts the cursor into the adapter and recomputes the total. The view binder
 * gives each row the listeners built in tuneClickListeners, and those listeners call CartUtil,
 * which checks amounts against remote stock and writes changes back through the ContentResolver by
 * row _id. Sending runs in a fixed order: createArrayPosition takes a snapshot of the rows,
 * showDialogAndWait shows the checking dialog, startControlPositions checks each row remotely, and
 * afterControlPositions either lists the problems or calls sendOrderIfPossibly.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.CallBack_send;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;
import com.mivavo.apteka.aptekarualpha.views.baseclass.BaseFlipper;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogInfo;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogLogin;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogModalAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCart extends ListView {
    /**
     * The adapter's current cursor is the state that CartUtil, clearCart and refreshDataView
     * share; each of them reads rows from it by list position.
     */
    private SimpleCursorAdapter mAdapter;
    private View buttonSelectBranch;
    private View buttonSelectPharmacy;
    private View button_send_order;
    private TextView tvItogSum;
    private CartUtil cartUtil;
    /**
     * Sum of amount times price over all rows, rounded to two decimals and recomputed on every
     * load; the send button compares it with the branch minimum.
     */
    private double fSum = 0;
    /**
     * These listeners are created in tuneClickListeners and attached to each row's views by the
     * view binder, so they must exist before the adapter binds any row.
     */
    private View.OnFocusChangeListener textEdit_item_list_cart_chang_focus;
    private View.OnClickListener onClickListenerAmountMinus;
    private View.OnClickListener onClickListenerAmountPlus;
    private View.OnClickListener onClickListenerDelete;
    private TextView.OnEditorActionListener onEditorActionListener ;
    /**
     * Loader id taken from Utils.getCntFreeInstanceLoader; the same id is used to start, look up
     * and destroy the cart loader.
     */
    int cntLoader;

    /**
     * Helpers that work on rows by their position in the adapter cursor; every write goes to the
     * Cart provider URI with the row's _id appended.
     */
    class CartUtil{
        /**
         * Moves the cursor to row i, reads its _id and updates only the price column; a null or
         * empty price is stored as "0".
         */
        public void store_price(String price,int i){
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(i);
            String id=cursor.getString(cursor.getColumnIndex("_id"));
            ContentValues values = new ContentValues();
            if (price == null || price.length() == 0)
                price = "0";
            values.put("price", price);
            getContext().getContentResolver().update(LocalData.LoaderMetaData.Cart.CONTENT_URI.buildUpon().appendPath(id).build(), values, null, null);
        }

        /**
         * Same as store_price but for the amount column; a null or empty amount is stored as "1".
         */
        public void store_amount(String amount,int i){
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(i);
            String id=cursor.getString(cursor.getColumnIndex("_id"));
            ContentValues values = new ContentValues();
            if (amount == null || amount.length() == 0)
                amount = "1";
            values.put("amount", amount);
            getContext().getContentResolver().update(LocalData.LoaderMetaData.Cart.CONTENT_URI.buildUpon().appendPath(id).build(), values, null, null);
        }

        /**
         * Returns the amount string exactly as it is in the adapter's current cursor, with no
         * parsing.
         */
        public String get_amount(int i){
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(i);
            String cur_val=cursor.getString(cursor.getColumnIndex("amount"));
            return cur_val;
        }

        /**
         * Deletes row i from the provider by its _id; the list changes only after the loader
         * delivers a new cursor.
         */
        public void delete_position(int i){
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(i);
            getContext().getContentResolver().delete(LocalData.LoaderMetaData.Cart.CONTENT_URI.buildUpon().appendPath(cursor.getString(cursor.getColumnIndex("_id"))).build(), null, null);
        }

        /**
         * Finds which list row holds the edit field. Any exception, for example when the view is
         * no longer in the list, is swallowed and nothing is checked.
         */
        public void control_amount(TextView textEdit_item_list_cart) {
            try {
                final int position = ListCart.this.getPositionForView(textEdit_item_list_cart);
                control_amount(textEdit_item_list_cart, position);
            }catch (Exception e){}
        }

        /**
         * Looks up the row's drug_id remotely, then on the UI thread updates a changed price, puts
         * the typed amount in range, caps it at the available stock and writes any change back to
         * the provider.
         */
        public void control_amount(final TextView textEdit_item_list_cart,final int position) {
            Cursor cursor = mAdapter.getCursor();
            if(cursor.moveToPosition(position)) {
                String product_id = cursor.getString(cursor.getColumnIndex("drug_id"));
                Utils.search_global_product(product_id, new RequestCallBack() {
                    @Override
                    public void callBackCall(String lRequest) {
                        try {
                            JSONObject product_detail = new JSONObject(lRequest);
                            // Available stock from the response; if it is not an integer,
                            // max_amount stays 0, which is treated as none available.
                            final String max_amount_str = product_detail.getString("amount");
                            int tmp_max_amount = 0;
                            try {
                                tmp_max_amount = Integer.parseInt(max_amount_str);
                            } catch (NumberFormatException e) {
                            }
                            final String product_name = product_detail.getString("name");
                            final int max_amount = tmp_max_amount;
                            final String new_price = product_detail.getString("price");
                            // The row's displayed price is read from the view three parents above
                            // the edit field, which holds textview_price.
                            final String cur_price=((TextView) ((View)textEdit_item_list_cart.getParent().getParent().getParent()).findViewById(R.id.textview_price)).getText().toString();

                            // the rest touches the views, so it runs on the UI thread
                            Utils.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    String new_amount;

                                    try {
                                        // The shown price is compared with the new price formatted
                                        // the same way; if they differ, the new raw price is
                                        // stored.
                                        if (!cur_price.contentEquals(Utils.format_rub(new_price))) {
                                            store_price(new_price, position);
                                            Utils.show_soft_keyboard(textEdit_item_list_cart, false);
                                        }
                                    }catch (Exception e){}

                                    // The amount as typed, defaulting to 1 when it isn't a number;
                                    // only this value is compared with the stock below.
                                    int cur_amount=1;
                                    try {
                                        cur_amount=Integer.parseInt(textEdit_item_list_cart.getText().toString());
                                    } catch (NumberFormatException e) {
                                    }
                                    new_amount = textEdit_item_list_cart.getText().toString();

                                    // Normalizes the amount: zero, a negative number or text that
                                    // is not a number becomes "1" if there is stock and "0" if
                                    // not, for example "-2" with stock 5 gives "1", and "abc" with
                                    // stock 0 gives "0".
                                    try {
                                        int i = Integer.parseInt(new_amount);
                                        if (i <= 0){
                                            if (max_amount > 0)
                                                i=1;
                                            else
                                                i=0;
                                        }
                                        new_amount = Integer.toString(i);
                                    } catch (Exception e) {
                                        if (max_amount > 0)
                                            new_amount = "1";
                                        else
                                            new_amount = "0";
                                    }

                                    // If the typed amount exceeds the stock, a toast shows the
                                    // product, branch and available count, and the amount becomes
                                    // the stock string, so typing 7 with stock 3 gives "3".
                                    if (cur_amount > max_amount) {
                                        String message = product_name + "\n" + Utils.getSelectedBranch().getTitle() + "\n" + getContext().getString(R.string.available_amount) + "\n" + max_amount;
                                        Utils.show_my_toast(message);
                                        Utils.show_soft_keyboard(textEdit_item_list_cart, false);
                                        new_amount = max_amount_str;
                                    }

                                    // The row is written and the field updated only when the
                                    // result differs from what is shown, so an unchanged value
                                    // causes no provider update.
                                    if (!new_amount.contentEquals(textEdit_item_list_cart.getText().toString())) {
                                        store_amount(new_amount, position);
                                        textEdit_item_list_cart.setText(new_amount);
                                        Utils.show_soft_keyboard(textEdit_item_list_cart,false);
                                    }

                                    // This catches the case where the field already shows the
                                    // right value but the cursor holds a different one, for
                                    // example after an edit that was never stored.
                                    String stored_amount = get_amount(position);
                                    if (!new_amount.contentEquals(stored_amount)) {
                                        store_amount(new_amount, position);
                                        Utils.show_soft_keyboard(textEdit_item_list_cart,false);
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Snapshot of one cart row taken for sending, plus the product name and the text that the
         * stock check adds to it.
         */
        class PositionsOrder{
            public String _id="";//_id в таблице корзина
            public String name="";
            public String product_id="";
            public String amount="";
            public String price="";
            public String resultControlPosition="";
        }

        /**
         * Filled by createArrayPosition, then read by startControlPositions, afterControlPositions
         * and sendOrderIfPossibly.
         */
        ArrayList<PositionsOrder> positionsOrderArrayList =new ArrayList<PositionsOrder>();

        //процедура проверки позиций в заказе
        public void startControlPositions(){
            // Sends one remote lookup per snapshot position; each callback fills in the name and
            // appends any stock problem to that position. The method does not wait for the replies
            // and does not call afterControlPositions itself.
            final MainActivity mainActivity = Utils.getCurrMainActivity();
            for (final PositionsOrder p:positionsOrderArrayList){

                Utils.findRemoteProductByID(p.product_id,new RequestCallBackApteka() {
                    @Override
                    public void callBackCall(JSONObject result) {
                        try {
                            JSONObject JSON = Utils.convertJSON(result);
                            JSONObject jsonObject;
                            jsonObject = JSON.getJSONObject(Utils.Product.ACTION);

                            p.name=jsonObject.getString("name");

                            // Ordered and available amounts are compared as floats; ordering 5
                            // when 3 are available appends a too-much note with both numbers.
                            if(Float.parseFloat(p.amount) > Float.parseFloat(jsonObject.getString("amount"))){
                                p.resultControlPosition+=
                                        mainActivity.getString(R.string.too_much)+"\n"+
                                        mainActivity.getString(R.string.amount_available)+" - "+ jsonObject.getString("amount")+"\n"+
                                        mainActivity.getString(R.string.amount_ordered)+" - "+ p.amount +"\n\n";

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            // A stock that is empty or not a number flags nothing, as a missing one.
                            e.printStackTrace();
                        }
                    }
                });
            }

        }

        //процедура отправки заказа
        public void sendOrderIfPossibly() throws JSONException {

            // Builds one JSON entry per snapshot position; product_id and amount must parse as
            // integers, and a NumberFormatException escapes this method.
            JSONArray jsonObjectPosition = new JSONArray();
            for (PositionsOrder p:positionsOrderArrayList){
                JSONObject position=new JSONObject();
                position.put("productId",Integer.parseInt(p.product_id));
                position.put("count",Integer.parseInt(p.amount));
                // The price is rounded to cents, so 99.999 becomes 9999.9 after multiplying, rint
                // gives 10000, and the stored price is 100.0.
                position.put("price",Math.rint(Float.parseFloat(p.price)*100)/100);
                jsonObjectPosition.put(position);
            }

            //делаем заказ
            JSONObject makeOrder = new JSONObject();
            final MainActivity mainActivity = Utils.getCurrMainActivity();
            // Branch and pharmacy ids are sent as integers; the send button reaches this point
            // only after checking that both ids are non-empty.
            makeOrder.put("branch", Integer.parseInt(Utils.getSelectedBranch().getId()));
            makeOrder.put("pharmacyId", Integer.parseInt(Utils.getSelectedPharmacy().getId()));
            makeOrder.put("ring", false);
            makeOrder.put("positions", jsonObjectPosition);

            // The progress dialog is posted to the UI thread because this method can run from a
            // request callback.
            Utils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DialogModalAsyncTask dialogModalAsyncTask = new DialogModalAsyncTask(mainActivity);
                    dialogModalAsyncTask.setText(mainActivity.getString(R.string.now_sending_order));
                    dialogModalAsyncTask.show();
                }
            });

            StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
            final String ACTION = Utils.Order.ACTION;
            stringEntryBuilder.add(ACTION, makeOrder);

            new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(), new RequestCallBackApteka() {
                @Override
                public void callBackCall(JSONObject result) {
                    // A null result is ignored, so no cart change happens and no message is shown.
                    if (result != null) {
                        try {
                            final JSONObject jsonObject = Utils.convertJSON(result);
                            String status = jsonObject.getJSONObject(ACTION).getString("status");

                            if (status != null) {
                                // On "ok" the local cart is emptied first and the confirmation
                                // screen is then built on the UI thread.
                                if (status.contentEquals("ok")) {
                                    clearCart();

                                    Utils.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            View order_created = mainActivity.getLayoutInflater().inflate(R.layout.form_order_created, null, false);
                                            TextView tv_order_created_1 = (TextView) order_created.findViewById(R.id.tv_order_created_1);
                                            TextView tv_order_created_2 = (TextView) order_created.findViewById(R.id.tv_order_created_2);

                                            StringBuilder order_created_text_1 = new StringBuilder();
                                            StringBuilder order_created_text_2 = new StringBuilder();

                                            order_created_text_1.append(mainActivity.getString(R.string.order_created_1));
                                            order_created_text_1.append(" № ");

                                            // If any result field is missing, the JSONException is
                                            // logged and both texts keep whatever was appended
                                            // before the failure.
                                            try {
                                                String orderNumber = jsonObject.getJSONObject(ACTION).getJSONObject("result").getString("orderNumber");
                                                String date = jsonObject.getJSONObject(ACTION).getJSONObject("result").getString("date");
                                                order_created_text_1.append(orderNumber);
                                                order_created_text_1.append(" от ");
                                                order_created_text_1.append(date);
                                                order_created_text_1.append(" успешно создан");

                                                JSONObject pharmacy=jsonObject.getJSONObject(ACTION).getJSONObject("result").getJSONObject("pharmacy");
                                                String name_pharmacy=pharmacy.getString("name");
                                                String address_pharmacy=pharmacy.getString("address");
                                                String phone_pharmacy=pharmacy.getString("phone");

                                                order_created_text_2.append(name_pharmacy);
                                                order_created_text_2.append(" ");
                                                order_created_text_2.append(address_pharmacy);
                                                order_created_text_2.append(" ");
                                                order_created_text_2.append(phone_pharmacy);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            tv_order_created_1.setText(order_created_text_1.toString());
                                            tv_order_created_2.setText(order_created_text_2.toString());
                                            WebView web_order_created = (WebView) order_created.findViewById(R.id.web_order_created);
                                            web_order_created.setBackgroundColor(Color.TRANSPARENT);
                                            BaseFlipper base = (BaseFlipper) mainActivity.findViewById(R.id.viewBaseFlipper);
                                            base.showNext(order_created);
                                        }
                                    });

                                } else {
                                    // Any other status joins the server messages, one per line; an
                                    // empty list shows no toast.
                                    JSONArray jsonArray = jsonObject.getJSONObject(ACTION).getJSONArray("messages");
                                    String messages = "";
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        messages += jsonArray.getString(i) + "\n";
                                    }
                                    if (messages.length() > 0)
                                        Utils.show_my_toast(messages);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        //заносим все позиции в массив
        public void createArrayPosition(){
            // The list is cleared first, so repeated send attempts don't add duplicate positions;
            // column indexes are looked up once before the loop.
            positionsOrderArrayList.clear();
            Cursor cursor = mAdapter.getCursor();
            boolean existEntry = cursor.moveToFirst();

            if (existEntry) {

                final int key_product_id=cursor.getColumnIndex("drug_id");
                final int key_price=cursor.getColumnIndex("price");
                final int key_amount=cursor.getColumnIndex("amount");
                final int key__id=cursor.getColumnIndex("_id");

                while (existEntry) {
                    PositionsOrder positionsOrder=new PositionsOrder();
                    positionsOrder._id=cursor.getString(key__id);
                    positionsOrder.product_id=cursor.getString(key_product_id);
                    positionsOrder.amount=cursor.getString(key_amount);
                    positionsOrder.price=cursor.getString(key_price);
                    positionsOrderArrayList.add(positionsOrder);
                    existEntry = cursor.moveToNext();
                }

            }
        }

        /**
         * Builds one block per position that has a check note, as the name, a colon and the note.
         * If any blocks exist, they are shown in an info dialog and no order is sent; otherwise
         * the order is sent.
         */
        public RequestCallBack afterControlPositions = new RequestCallBack(){
            @Override
            public void callBackCall(String requestResult) {
                String mess="";
                for (PositionsOrder p:positionsOrderArrayList){
                    if (p.resultControlPosition.length()!=0){
                        mess+=p.name+":\n"+p.resultControlPosition+"\n";
                    }
                }
                final String finMess=mess;
                if(mess.length()>0){
                    Utils.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DialogInfo dialogInfo = new DialogInfo(ListCart.this.getContext());
                            dialogInfo.setText(finMess);
                            dialogInfo.show();
                        }
                    });
                }
                else{
                    try {
                        sendOrderIfPossibly();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        /**
         * Shows the modal checking dialog and hands it the callback; when the callback runs
         * depends on DialogModalAsyncTask.
         */
        public void showDialogAndWait(final RequestCallBack requestCallBack){
            MainActivity mainActivity = Utils.getCurrMainActivity();
            DialogModalAsyncTask dialogModalAsyncTask = new DialogModalAsyncTask(mainActivity,
                    requestCallBack
            );
            dialogModalAsyncTask.setText(mainActivity.getString(R.string.now_controling_order));
            dialogModalAsyncTask.show();
        }

    }

    public ListCart(Context context) {
        super(context);
    }

    public ListCart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListCart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The setup order matters: tuneUIControl finds the buttons that tuneClickListeners uses, the
     * listeners must exist before tuneAdapter binds rows, and the loader starts last. The
     * isInEditMode check skips all of this in the layout editor.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            cartUtil=new CartUtil();
            Utils.getCurrMainActivity().setTitleActionBar(Utils.getCurrMainActivity().getString(R.string.title_list_cart));
            View thisView=(View)getParent();
            tuneUIControl(thisView);
            refreshDataView(thisView);
            tuneClickListeners(thisView);
            tuneAdapter();
            tuneLoader();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the loader by the saved id so it stops delivering cursors to a detached view.
        Utils.getCurrMainActivity().getSupportLoaderManager().destroyLoader(cntLoader);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Regaining focus refreshes the titles, since the branch or pharmacy may have been changed
        // on another screen.
        if (gainFocus){
            View thisView=(View)getParent();
            refreshDataView(thisView);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Adds the footer that holds the send button; the branch and pharmacy selectors and the total
     * view are found in the parent layout, not in the list.
     */
    private void tuneUIControl(View thisView) {
        View viewFooter=Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.footercart, this, false);
        button_send_order=viewFooter.findViewById(R.id.button_send_order);

        this.addFooterView(viewFooter);

        buttonSelectBranch = thisView.findViewById(R.id.TextView);
        buttonSelectPharmacy = thisView.findViewById(R.id.TextView1);
        tvItogSum = (TextView) thisView.findViewById(R.id.common_sum);

    }

    /**
     * Registers the cart loader under a free id; onCreateLoader returns a loader only for that id
     * and null for any other.
     */
    private void tuneLoader() {
        cntLoader = Utils.getCntFreeInstanceLoader();
        ((MainActivity)this.getContext()).getSupportLoaderManager().initLoader(cntLoader, null, new LoaderManager.LoaderCallbacks() {
            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                Loader loader = null;
                if (id == cntLoader) {
                    loader = new CursorLoader(ListCart.this.getContext(), LocalData.LoaderMetaData.Cart.CONTENT_URI,
                            LocalData.LoaderMetaData.Cart.PROJECTION, null, null, null);
                }
                return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // An empty cursor disables the send button; a row whose sum comes out as zero also
            // disables it in the loop below.
            button_send_order.setEnabled(true);
            Cursor cursor = (Cursor) data;
            mAdapter.changeCursor(cursor);
            if (cursor.getCount() == 0){
                button_send_order.setEnabled(false);
            } else{
                button_send_order.setEnabled(true);
            }

            // A row whose amount or price is not a number adds 0 and disables sending, so rows 2 ×
            // 50.5 and 1 × "" give a total of 101.0 and a disabled button.
            fSum=0;
            boolean existEntry = cursor.moveToFirst();
            while (existEntry) {
                Float amount = 0f;
                Float price = 0f;
                Float sum_cur_position = 0f;
                try {
                    amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("amount")));
                    price = Float.valueOf(cursor.getString(cursor.getColumnIndex("price")));
                    sum_cur_position = amount * price;
                } catch (Exception e) {
                }
                if (sum_cur_position == 0) {
                    button_send_order.setEnabled(false);
                }
                fSum += sum_cur_position;
                existEntry = cursor.moveToNext();
            }
            // The total is rounded to cents before it is formatted and shown.
            fSum=Math.rint(fSum*100)/100;
            tvItogSum.setText(getContext().getString(R.string.common_sum_cart)+" "+ Utils.format_rub(Double.toString(fSum)));
        }

        @Override
        public void onLoaderReset(Loader loader) {
            return;
        }
    });
    }

    /**
     * The adapter starts with no cursor; the first cursor arrives in onLoadFinished.
     */
    private void tuneAdapter()  {
        mAdapter = new SimpleCursorAdapter(getContext(), R.layout.item_list_card, null,
                LocalData.LoaderMetaData.Cart.FROM_COLUMNS, LocalData.LoaderMetaData.Cart.TO_FIELDS, 0);

        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(final View view, final Cursor cursor, int columnIndex) {
                boolean result=false;
                // The column at index 5 is treated as a URL and loaded into a WebView, which is
                // kept from taking focus away from the amount field.
                if (columnIndex == 5) {
                    WebView webView = (WebView) view;
                    webView.loadUrl(cursor.getString(columnIndex));
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    webView.setFocusable(false); // keep it from grabbing focus
                    result=true;
                }else if (view instanceof ImageButton) {
                    ImageButton imageButton = (ImageButton) view;
                    switch (imageButton.getId()){
                        case R.id.imageButton2:
                            // The minus and plus buttons get the row position as their id. Their
                            // listeners find the edit field through the parent, so the id is not
                            // needed there; on a recycled view the id no longer matches a case,
                            // and the listener set earlier stays.
                            imageButton.setId(cursor.getPosition());
                            imageButton.setOnClickListener(onClickListenerAmountMinus);
                            break;
                        case R.id.imageButton1:
                            imageButton.setId(cursor.getPosition());
                            imageButton.setOnClickListener(onClickListenerAmountPlus);
                            break;
                        case R.id.button:
                            imageButton.setOnClickListener(onClickListenerDelete);
                            break;
                    }
                    result=true;
                }else if (cursor.getColumnIndex("price") == columnIndex){
                    TextView textView = (TextView) view;
                    String cursorString = cursor.getString(columnIndex);
                    // A price of "0" shows the announce-a-sale text and a CallBack_send on the
                    // view; any other price is formatted and its click listener is cleared.
                    if (cursorString.contentEquals("0")) {
                        cursorString = getContext().getString(R.string.announce_a_sale);
                        new CallBack_send(view);
                    } else{
                        view.setOnClickListener(null);
                        cursorString = Utils.format_rub(cursorString);
                    }
                    textView.setText(cursorString);
                    result=true;
                }else if (cursor.getColumnIndex("amount") == columnIndex) {
                    // The amount is normalized to an integer string, with text that is not a
                    // number treated as "0". A "0" hides the row's amount controls, the text is
                    // set only when it differs, and the focus listener is attached once.
                    EditText textView = (EditText) view;
                    textView.setOnEditorActionListener(onEditorActionListener);

                    View parent_textView = (View) textView.getParent();
                    String new_textView=cursor.getString(cursor.getColumnIndex("amount"));
                    try{
                        //если в корзине лежит пустое значение, то меняем на 0, аналогичное глобалу
                        new_textView=Integer.toString(Integer.parseInt(new_textView));
                    }catch (Exception e){
                        new_textView="0";
                    }
                    if (new_textView.contentEquals("0")){
                        parent_textView.setVisibility(View.INVISIBLE);
                    }
                    else{
                        parent_textView.setVisibility(View.VISIBLE);
                    }
                    if (!textView.getText().toString().contentEquals(new_textView)){
                        textView.setText(new_textView);
                    }
                    if (textView.getOnFocusChangeListener() == null){
                        textView.setOnFocusChangeListener(textEdit_item_list_cart_chang_focus);
                    }
                    result=true;
                }

                return result;
            }
        });

        setAdapter(mAdapter);
    }

    /**
     * Builds every row and button listener; tuneUIControl must already have set the button fields
     * that this method uses.
     */
    private void tuneClickListeners(final View thisView) {
        onEditorActionListener=new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Search, Done and Next on the keyboard all trigger the amount check for the
                // edited field.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ) {
                    cartUtil.control_amount((TextView)v);
                    handled = true;
                }
                return handled;
            }
        };

        // Deletes the row that contains the clicked button, using its list position.
        onClickListenerDelete=new OnClickListener(){
            @Override
            public void onClick(final View v) {
                int position = getPositionForView(v);
                cartUtil.delete_position(position);
            }
        };

        // Decrements the field, or writes "1" if the field is not a number, then runs the focus
        // listener directly so control_amount checks and stores the value; "1" becomes "0", which
        // the check turns back into "1" when there is stock.
        onClickListenerAmountMinus=new OnClickListener(){
            @Override
            public void onClick(final View v) {
                EditText textEdit_item_list_cart = (EditText) ((View) v.getParent()).findViewById(R.id.textEdit_item_list_cart);
                String newVal="1";
                try {
                    newVal = Integer.toString(Integer.parseInt(textEdit_item_list_cart.getText().toString()) - 1);
                }catch(Exception e){}
                textEdit_item_list_cart.setText(newVal);
                textEdit_item_list_cart_chang_focus.onFocusChange(textEdit_item_list_cart,false);
            }
        };

        // Same as the minus button but increments; a value above the stock is capped by the check.
        onClickListenerAmountPlus=new OnClickListener(){
            @Override
            public void onClick(final View v) {
                EditText textEdit_item_list_cart = (EditText) ((View) v.getParent()).findViewById(R.id.textEdit_item_list_cart);
                String newVal="1";
                try {
                    newVal = Integer.toString(Integer.parseInt(textEdit_item_list_cart.getText().toString()) + 1);
                }catch(Exception e){};
                textEdit_item_list_cart.setText(newVal);
                textEdit_item_list_cart_chang_focus.onFocusChange(textEdit_item_list_cart,false);
            }
        };

        // Both selectors open their choice screens on the main flipper; the send handler also
        // calls performClick on them when a choice is missing.
        buttonSelectBranch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BaseFlipper base = (BaseFlipper) Utils.getCurrMainActivity().findViewById(R.id.viewBaseFlipper);
                base.showNext(Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.listregions, base, false));
            }
        });
        buttonSelectPharmacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BaseFlipper base = (BaseFlipper) Utils.getCurrMainActivity().findViewById(R.id.viewBaseFlipper);
                base.showNext(Utils.getCurrMainActivity().getLayoutInflater().inflate(R.layout.listpharmacy, base, false));
            }

        });

        button_send_order.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The checks run in a fixed order: login, branch, minimum sum, pharmacy, then the
                // stock check. For example, a minimum of "500" with a total of 420.5 shows a toast
                // and stops, and a minimum that is not a number is ignored.
                if (Utils.reStorePref("STATE_AUTH").contentEquals("ok") == false) {

                    new DialogLogin(getContext()).show();
                } else {
                    final MainActivity mainActivity = (MainActivity) getContext();
                    if (Utils.getSelectedBranch().getId().length() == 0) {
                        Utils.show_my_toast(mainActivity.getString(R.string.need_select_region));
                        buttonSelectBranch.performClick();
                    } else {
                        String min_sum = Utils.getSelectedBranch().getMinSum();
                        if (min_sum.length() > 0) {
                            try {
                                Double d_min_sum = Double.parseDouble(min_sum);
                                if (d_min_sum > fSum) {
                                    Utils.show_my_toast(mainActivity.getString(R.string.min_sum_order) + "\n" + Utils.format_rub(min_sum));
                                    return;
                                }
                            }catch(Exception e){};
                        }
                        if (Utils.getSelectedPharmacy().getId().length() == 0) {
                            Utils.show_my_toast(mainActivity.getString(R.string.need_select_point_delivery));
                            buttonSelectPharmacy.performClick();
                        } else {
                            // The snapshot has to be taken before the checks start, because the
                            // check callbacks and afterControlPositions read the same list.
                            cartUtil.createArrayPosition();
                            cartUtil.showDialogAndWait(cartUtil.afterControlPositions);
                            cartUtil.startControlPositions();
                        }
                    }
                }
            }

        } );
        // Losing focus triggers the amount check, which keeps typed amounts in range and stored in
        // the provider.
        textEdit_item_list_cart_chang_focus= new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    cartUtil.control_amount((TextView)v);
                }
            }
        };
    }

    /**
     * Deletes every row of the current cursor by its _id, one provider call per row; an empty
     * cursor deletes nothing.
     */
    private void clearCart() {
        Cursor cursor = mAdapter.getCursor();
        boolean existEntry = cursor.moveToFirst();
        if (existEntry) {
            while (existEntry) {
                getContext().getContentResolver().delete(LocalData.LoaderMetaData.Cart.CONTENT_URI.buildUpon().appendPath(cursor.getString(cursor.getColumnIndex("_id"))).build(), null, null);
                existEntry = cursor.moveToNext();
            }
        }
    }

    /**
     * Updates the pharmacy and branch titles only when they changed. A branch change forces a
     * reload and rechecks every row, since stock and prices come per branch; mAdapter is null on
     * the first call from onAttachedToWindow, so the recheck is skipped then.
     */
    private void refreshDataView(View thisView) {
        TextView textView = (TextView) thisView.findViewById(R.id.textView1);
        if (textView.getText().toString().contentEquals(Utils.getSelectedPharmacy().getTitle()) == false) {
            textView.setText(Utils.getSelectedPharmacy().getTitle());
        }
        textView = (TextView) thisView.findViewById(R.id.textView);
        if (textView.getText().toString().contentEquals(Utils.getSelectedBranch().getTitle()) == false) {
            textView.setText(Utils.getSelectedBranch().getTitle());
            MainActivity mainActivity = (MainActivity)getContext();
            Loader loader=mainActivity.getSupportLoaderManager().getLoader(cntLoader);
            if (loader!=null){
                loader.forceLoad();
            }

            if (mAdapter != null){
                for (int i=0; i<mAdapter.getCursor().getCount(); i++){
                    // Each row is built with no view to reuse, so the check runs on a new view
                    // whose amount text comes from the cursor, not on the view on screen.
                    View view=mAdapter.getView(i, null, ListCart.this);
                    textView=(TextView)view.findViewById(R.id.textEdit_item_list_cart);
                    cartUtil.control_amount(textView,i);
                }
            }
        }
    }
}
