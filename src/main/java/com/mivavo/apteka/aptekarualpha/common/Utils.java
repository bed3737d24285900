package com.mivavo.apteka.aptekarualpha.common;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state and helpers of the app: the current activity and its main-thread handler,
 * preferences, the selected branch and pharmacy, the server's action names, the local cache and
 * the requests that fill it. Request callbacks run on a background thread; helpers that touch
 * views post to the handler.
 */
public class Utils {

    public static final String COOKIE_PHPSESSID_NAME = "PHPSESSID";
    public static String COOKIE_PHPSESSID_VALUE = null;
    public static final String COOKIE_geoip_data_NAME = "geoip_data";
    public static String COOKIE_geoip_data_VALUE = null;

    public static HListHItem curr_drug;
    public static String parent_for_new_instance;
    public static ArrayList<HListHItem> pharmacy_to_map = new ArrayList<HListHItem>();

    private static MainActivity currMainActivity;
    private static Handler handler;
    private static final AtomicInteger cntRuningAsyncTask = new AtomicInteger();
    private static final AtomicInteger cntInstanceLoader = new AtomicInteger(100);

    public static class Auth_login {
        public static final String ACTION = "auth/login";
        public static final String ACTION_GET_USER = "auth/user";
        public static final String ACTION_LOGOUT = "auth/logout";
    }

    public static class Auth_sendPass {
        public static final String ACTION = "auth/sendPassword";

        public static StringEntryBuilder getSendPass(String phone, String password, String code) {
            JSONObject param = new JSONObject();
            try {
                param.put("phone", phone);
                param.put("password", password);
                param.put("code", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new StringEntryBuilder().add(ACTION, param);
        }

        public static StringEntryBuilder getSendPassForPhone(String phone) {
            return getSendPass(phone, null, null);
        }
    }

    public static class Branch {
        public static final String ACTION = "branch/list";
    }

    public static class Order {
        public static final String ACTION = "order/create";
        public static final String ACTION_HISTORY = "order/history";
    }

    /**
     * ACTION gives the pharmacies of the user's earlier orders. The helpers read the sub-response
     * of ACTION or of the search ListPharmacy sends, and give null where it has no such field.
     */
    public static class Pharmacy {
        public static final String ACTION = "pharmacy/last";
        public static final String ACTION_TOWN = "branch/towns";
        private static final String ACTION_SEARCH = "pharmacy/search";

        public static String getStatus(JSONObject raw) {
            return status(raw, ACTION);
        }

        public static String getMessage(JSONObject raw) {
            return messages(raw, ACTION);
        }

        public static String getStatusSearch(JSONObject raw) {
            return status(raw, ACTION_SEARCH);
        }

        public static JSONArray getPharmacySearch(JSONObject raw) {
            JSONObject subresponse = subresponse(raw, ACTION_SEARCH);
            return subresponse == null ? null : subresponse.optJSONArray("result");
        }

        public static String getMessageSearch(JSONObject raw) {
            return messages(raw, ACTION_SEARCH);
        }
    }

    public static class Product {
        public static final String ACTION = "catalog/product";
    }

    public static class ProductList {
        public static final String ACTION = "catalog/products";
    }

    /**
     * ACTION also marks the remembered queries in the cache table.
     */
    public static class Search {
        public static final String ACTION = "catalog/search";

        /**
         * One record per product found: name, id, vendor, small image URL.
         */
        public static String[][] getSearchResult(JSONObject raw) throws JSONException {
            JSONArray found = convertJSON(raw).getJSONObject(ACTION).optJSONArray("result");
            int count = found == null ? 0 : found.length();
            String[][] records = new String[count][];
            for (int i = 0; i < count; i++) {
                JSONObject product = found.getJSONObject(i);
                records[i] = new String[]{product.getString("name"), product.getString("id"),
                        product.optString("vendor"), product.getJSONObject("image").getString("small")};
            }
            return records;
        }
    }

    public static class SectionTree {
        public static final String ACTION = "catalog/sections";
    }

    /* activity, handler, UI helpers */

    public static MainActivity getCurrMainActivity() {
        return currMainActivity;
    }

    public static void setCurrMainActivity(MainActivity mainActivity) {
        currMainActivity = mainActivity;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void setHandler(Handler newHandler) {
        handler = newHandler;
    }

    public static void show_my_toast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currMainActivity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void show_soft_keyboard(View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            view.requestFocus();
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A dialog with a text (textView) and two buttons (button_now, button_late).
     */
    public static Dialog getDialogTemplate(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_template);
        return dialog;
    }

    /**
     * Called as each request starts (true) and ends (false); counts the requests running.
     */
    public static void showPreLoader(boolean show) {
        if (show)
            cntRuningAsyncTask.incrementAndGet();
        else
            cntRuningAsyncTask.decrementAndGet();
    }

    public static int getCnt_runing_async_task() {
        return cntRuningAsyncTask.get();
    }

    /**
     * "1234.5" gives "1234,50 руб."; text that is not a number is given back as it is.
     */
    public static String format_rub(String price) {
        if (price == null)
            return "";
        try {
            return String.format(new Locale("ru"), "%.2f руб.", Double.parseDouble(price));
        } catch (NumberFormatException e) {
            return price;
        }
    }

    public static int getCntFreeInstanceLoader() {
        return cntInstanceLoader.incrementAndGet();
    }

    /* preferences */

    private static SharedPreferences preferences() {
        return currMainActivity.getSharedPreferences("apteka", Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public static void storePref(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    public static String reStorePref(String key) {
        return preferences().getString(key, null);
    }

    private static String reStorePref(String key, String absent) {
        String value = reStorePref(key);
        return value == null ? absent : value;
    }

    /* selected branch and pharmacy, kept in preferences; "" where nothing is selected */

    public static HListHItem getSelectedBranch() {
        HListHItem branch = new HListHItem().setId(reStorePref("BRANCH_ID", "")).setTitle(reStorePref("BRANCH_TITLE", ""));
        branch.setMinSum(reStorePref("BRANCH_MIN_SUM", ""));
        branch.setTown(reStorePref("BRANCH_TOWN"));
        return branch;
    }

    public static void setSelectedBranch(HListHItem branch) {
        storePref("BRANCH_ID", branch.getId());
        storePref("BRANCH_TITLE", branch.getTitle());
        storePref("BRANCH_MIN_SUM", branch.getMinSum());
        storePref("BRANCH_TOWN", branch.getTown());
    }

    public static HListHItem getSelectedPharmacy() {
        return new HListHItem().setId(reStorePref("PHARMACY_ID", "")).setTitle(reStorePref("PHARMACY_TITLE", ""));
    }

    /**
     * Takes a pharmacy that has an id, and answers whether it took it.
     */
    public static boolean setSelectedPharmacy(HListHItem pharmacy) {
        if (pharmacy.getId() == null)
            return false;
        storePref("PHARMACY_ID", pharmacy.getId());
        storePref("PHARMACY_TITLE", pharmacy.getTitle());
        return true;
    }

    public static void storeUserPosition(LatLng position) {
        storePref("USER_LATITUDE", Double.toString(position.latitude));
        storePref("USER_LONGITUDE", Double.toString(position.longitude));
    }

    public static LatLng restoreUserPosition() {
        String latitude = reStorePref("USER_LATITUDE");
        String longitude = reStorePref("USER_LONGITUDE");
        if (latitude == null || longitude == null)
            return null;
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    /* server */

    /**
     * The raw reply holds one sub-response per action sent, under "responses".
     */
    public static JSONObject convertJSON(JSONObject raw) throws JSONException {
        return raw.getJSONObject("responses");
    }

    private static JSONObject subresponse(JSONObject raw, String action) {
        JSONObject responses = raw.optJSONObject("responses");
        return responses == null ? null : responses.optJSONObject(action);
    }

    private static String status(JSONObject raw, String action) {
        JSONObject subresponse = subresponse(raw, action);
        return subresponse == null ? null : subresponse.optString("status", null);
    }

    private static String messages(JSONObject raw, String action) {
        JSONObject subresponse = subresponse(raw, action);
        JSONArray messages = subresponse == null ? null : subresponse.optJSONArray("messages");
        if (messages == null || messages.length() == 0)
            return null;
        StringBuilder text = new StringBuilder(messages.optString(0));
        for (int i = 1; i < messages.length(); i++)
            text.append('\n').append(messages.optString(i));
        return text.toString();
    }

    /**
     * Asks for the current user and stores its status under STATE_AUTH, as the start does.
     */
    public static void tuneAuthUser() {
        StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
        stringEntryBuilder.add(Auth_login.ACTION_GET_USER, "null");
        new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(), new RequestCallBackApteka() {
            @Override
            public void callBackCall(JSONObject jsonObject) throws JSONException {
                storePref("STATE_AUTH", convertJSON(jsonObject).getJSONObject(Auth_login.ACTION_GET_USER).getString("status"));
            }
        });
    }

    public static void requestPharmacy(LatLng position, RequestCallBackApteka callBack) {
        JSONObject param = new JSONObject();
        try {
            param.put("latitude", Double.toString(position.latitude));
            param.put("longitude", Double.toString(position.longitude));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AsyncRequestApteka(new StringEntryBuilder().add("pharmacy/nearest", param).BuildSubrequests(), callBack);
    }

    /**
     * Asks for one product with its price and stock in the selected branch.
     */
    private static void requestProduct(String productId, RequestCallBackApteka callBack) {
        JSONObject param = new JSONObject();
        try {
            param.put("id", productId);
            param.put("branch", getSelectedBranch().getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AsyncRequestApteka(new StringEntryBuilder().add(Product.ACTION, param).BuildSubrequests(), callBack);
    }

    /**
     * Hands back the product as a JSON string, with the branch it was asked for and its small
     * image saved locally (cacheImage). Nothing is handed back for a product the server refuses.
     */
    public static void search_global_product(String productId, final RequestCallBack callBack) {
        final String branch = getSelectedBranch().getId();
        requestProduct(productId, new RequestCallBackApteka() {
            @Override
            public void callBackCall(JSONObject raw) throws JSONException {
                JSONObject product = convertJSON(raw).getJSONObject(Product.ACTION).getJSONObject("result");
                product.put("branch", branch);
                String url = product.getJSONObject("image").getString("small");
                saveImage(url);
                product.put("cacheImage", imageUri(url));
                callBack.callBackCall(product.toString());
            }
        });
    }

    /**
     * Hands on the raw reply with the product itself in place of its sub-response.
     */
    public static void findRemoteProductByID(String productId, final RequestCallBackApteka callBack) {
        requestProduct(productId, new RequestCallBackApteka() {
            @Override
            public void callBackCall(JSONObject raw) throws JSONException {
                JSONObject responses = convertJSON(raw);
                responses.put(Product.ACTION, responses.getJSONObject(Product.ACTION).getJSONObject("result"));
                callBack.callBackCall(raw);
            }
        });
    }

    /* images, saved in the app's files and named after their URL */

    private static String imageUri(String url) {
        return Uri.fromFile(imageFile(url)).toString();
    }

    private static File imageFile(String url) {
        return new File(new File(currMainActivity.getFilesDir(), "images"), Integer.toHexString(url.hashCode()) + ".png");
    }

    /**
     * Downloads once; answers whether the file is there.
     */
    private static boolean saveImage(String url) {
        File file = imageFile(url);
        if (file.exists())
            return true;
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        try {
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                out.write(buffer, 0, n);
            out.close();
            in.close();
            return part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Answers at once with the local URI the image is saved under; the callback gets the URL
     * when the file is there.
     */
    public static String downLoadImage(final String url, final RequestCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (saveImage(url))
                    callBack.callBackCall(url);
            }
        }).start();
        return imageUri(url);
    }

    /**
     * Saves the small image of the product in cache row rowId and then writes its URI into the
     * row's small column. Rows without an image are left as they are.
     */
    public static void loadFirstImageOfProductForBranch(String objId, final String rowId, final RequestCallBack callBack) throws JSONException {
        Uri row = LocalData.LoaderMetaData.Cache.CONTENT_URI.buildUpon().appendPath(rowId).build();
        Cursor cursor = resolver().query(row, LocalData.LoaderMetaData.Cache.PROJECTION, "obj_id = ?", new String[]{objId}, null);
        String json = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("json")) : null;
        cursor.close();
        JSONObject image = json == null ? null : new JSONObject(json).optJSONObject("image");
        if (image != null)
            loadImageIntoRow(image.getString("small"), row, callBack);
    }

    private static void loadImageIntoRow(final String url, final Uri row, final RequestCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (saveImage(url)) {
                    ContentValues values = new ContentValues();
                    values.put("small", imageUri(url));
                    resolver().update(row, values, null, null);
                    callBack.callBackCall(url);
                }
            }
        }).start();
    }

    /* local cache (LocalData's cache table) */

    private static ContentResolver resolver() {
        return currMainActivity.getContentResolver();
    }

    private static void insertCache(String typeCache, String objId, String parent, String json) {
        ContentValues values = new ContentValues();
        values.put("type_cache", typeCache);
        values.put("obj_id", objId);
        values.put("parent", parent);
        values.put("json", json);
        resolver().insert(LocalData.LoaderMetaData.Cache.CONTENT_URI, values);
    }

    /**
     * Rows of one kind; with a parent, only that parent's rows.
     */
    public static Cursor getCursorCache(String typeCache, String parent, String sortOrder) {
        return resolver().query(LocalData.LoaderMetaData.Cache.CONTENT_URI, LocalData.LoaderMetaData.Cache.PROJECTION,
                parent == null ? "type_cache = ?" : "type_cache = ? AND parent = ?",
                parent == null ? new String[]{typeCache} : new String[]{typeCache, parent}, sortOrder);
    }

    public static void clearCache(String typeCache, String parent) {
        resolver().delete(LocalData.LoaderMetaData.Cache.CONTENT_URI, "type_cache = ? AND parent = ?", new String[]{typeCache, parent});
    }

    public static void storeBranchToCache(JSONObject branch) throws JSONException {
        insertCache(Branch.ACTION, branch.getString("id"), null, branch.toString());
    }

    /**
     * All the branch's towns go in one row, as a JSON array of names.
     */
    public static void storeTownToCache(JSONArray towns, String branchId) {
        insertCache(Pharmacy.ACTION_TOWN, null, branchId, towns.toString());
    }

    /**
     * One row per section of the tree, under its parent's id ("0" for the top level).
     */
    public static void storeSectionToCache(JSONObject subresponse) throws JSONException {
        if (subresponse.getString("status").contentEquals("ok"))
            storeSections(subresponse.getJSONArray("result"), "0");
    }

    private static void storeSections(JSONArray sections, String parent) throws JSONException {
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            insertCache(SectionTree.ACTION, section.getString("id"), parent, section.toString());
            storeSections(section.getJSONArray("subcats"), section.getString("id"));
        }
    }

    /**
     * Stores the products of a section with the selected branch and the local URI of their image
     * (cacheImage), and fetches each image into its row; answers how many were stored.
     */
    public static int storeProductToCache(JSONArray products, String sectionId, RequestCallBack onImageLoaded) throws JSONException {
        String branch = getSelectedBranch().getId();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            product.put("branch", branch);
            String url = product.getJSONObject("image").getString("small");
            product.put("cacheImage", imageUri(url));
            ContentValues values = new ContentValues();
            values.put("type_cache", ProductList.ACTION);
            values.put("obj_id", product.getString("id"));
            values.put("parent", sectionId);
            values.put("price", product.getString("price"));
            values.put("priceOld", product.getString("priceOld"));
            values.put("json", product.toString());
            Uri row = resolver().insert(LocalData.LoaderMetaData.Cache.CONTENT_URI, values);
            loadImageIntoRow(url, row, onImageLoaded);
        }
        return products.length();
    }

    /**
     * Earlier queries that start with the text typed, newest first, as {_id, text}.
     */
    public static String[][] getSearchedStringToCache(String prefix) {
        Cursor cursor = resolver().query(LocalData.LoaderMetaData.Cache.CONTENT_URI, LocalData.LoaderMetaData.Cache.PROJECTION,
                "type_cache = ? AND json LIKE ?", new String[]{Search.ACTION, prefix + "%"}, "_id DESC");
        String[][] records = new String[cursor.getCount()][];
        for (int i = 0; cursor.moveToNext(); i++)
            records[i] = new String[]{cursor.getString(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("json"))};
        cursor.close();
        return records;
    }

    public static void storeSearchedStringToCache(String query) {
        Cursor cursor = resolver().query(LocalData.LoaderMetaData.Cache.CONTENT_URI, LocalData.LoaderMetaData.Cache.PROJECTION,
                "type_cache = ? AND json = ?", new String[]{Search.ACTION, query}, null);
        boolean known = cursor.getCount() > 0;
        cursor.close();
        if (!known)
            insertCache(Search.ACTION, null, null, query);
    }
}
