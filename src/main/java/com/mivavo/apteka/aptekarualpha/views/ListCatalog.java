/*
 * A ListView showing one level of a catalog. When it is built, it reads its parent section from
 * the JSON held in Utils.parent_for_new_instance. It then shows either that section's child
 * sections or its products, fed from a local content-provider cache through a CursorLoader.
 * Construction follows a fixed order: parse the parent and choose the cache type, add the sort
 * header and listeners, apply the stored sort, fill the cache from the server if it is empty,
 * fetch missing product images, then bind the adapter and start the loader. Product lists grow in
 * pages of 10 as the user nears the end, and per-section preferences record the sort and whether
 * the end was reached for the current branch. Clicking a section stacks a new ListCatalog in the
 * flipper; clicking a product opens its details there.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.CallBack_send;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogModalAsyncTask;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCatalog extends ListView {

    /**
     * Sort codes are stored as decimal strings under PREFIX_STORE_SORT plus the section id, and
     * getStoredSORT parses them back, so SORT_PRICE is saved as "2".
     */
    private final int SORT_POPULAR = 1;
    private final int SORT_PRICE = 2;
    /**
     * Preference keys are these prefixes followed by currParentId; for example, section "123"
     * keeps its sort under "SORT_BRANCH123", so each section has its own sort and its own
     * end-of-list marker.
     */
    private final String PREFIX_STORE_SORT = "SORT_BRANCH";
    private final String PREFIX_STORE_END_SECTION = "PREFIX_STORE_END_SECTION";
    /**
     * Static, so every ListCatalog shares it, and each tune() overwrites it with the selected
     * branch id. Because it is stored as the end-of-list marker, that marker only stops loading
     * while the same branch is selected.
     */
    private static String END_SECTION = "";
    /**
     * currParent, currParentId and currTypeCache are set by tune_instans, and every later setup
     * step and cache query depends on them.
     */
    private JSONObject currParent;
    private String currParentId;
    /**
     * Holds either Utils.SectionTree.ACTION or Utils.ProductList.ACTION. It is the type_cache
     * value the cache queries filter on, and it decides the layout, the header and which listeners
     * act.
     */
    private String currTypeCache = null;
    private tune_this tune_this;
    private View.OnFocusChangeListener onFocusChangeListener;
    SimpleCursorAdapter mAdapter;
    /**
     * True while no product request is in flight. product_to_cache clears it before sending, and
     * the response callback sets it again. It is volatile because the network callback writes it
     * as well as the view's own listeners.
     */
    volatile boolean isProcessOFF = true;
    private Button buttonPopular;
    private Button buttonPrice;
    /**
     * The order object sent with each product request. It is null until tune_sort picks popularity
     * or price.
     */
    private JSONObject jsonObjectSort = null;
    /**
     * The row layout resource chosen in tuneAdapter; the view binder switches on it to decide how
     * to fill each row.
     */
    int style = 0;
    /**
     * The loader id taken from Utils.getCntFreeInstanceLoader. The same id is destroyed when the
     * loader is replaced and when the view is detached.
     */
    int cntLoader;

    /**
     * All three constructors run tune(), so a list inflated from XML is set up the same way as one
     * built in code.
     */
    public ListCatalog(Context context) {
        super(context);
        tune();
    }

    public ListCatalog(Context context, AttributeSet attrs) {
        super(context, attrs);
        tune();
    }

    public ListCatalog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tune();
    }

    /**
     * Destroying the loader when the view leaves the window stops its callbacks from pushing
     * cursors into this list's adapter after the list has been removed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroyLoader(cntLoader);
    }

    /**
     * Destroys this list's loader if the main activity is still available.
     */
    private void destroyLoader(int p_cntLoader) {
        if (Utils.getCurrMainActivity()!=null)
            Utils.getCurrMainActivity().getSupportLoaderManager().destroyLoader(p_cntLoader);

    }

    /**
     * Order matters here. tune_instans must run first because every later step reads currParentId
     * and currTypeCache. tune_UI creates the header buttons that tune_Listeners wires up.
     * tune_sort sets jsonObjectSort before data_to_cache can send a product request.
     */
    private void tune() {
        if (!isInEditMode()) {
            // Refreshed on each construction, so the end-of-list checks in product_to_cache
            // compare against the branch selected now.
            END_SECTION = Utils.getSelectedBranch().getId();
            tune_this = new tune_this();
            tune_this.tune_instans();
            tune_this.tune_UI();
            tune_this.tune_Listeners();
            tune_this.tune_sort();
            data_to_cache();
            image_to_cache();
            tuneAdapter();
            tuneLoader();
        }

    }

    /**
     * Falls back to SORT_POPULAR when nothing is stored; a stored "2" yields SORT_PRICE. A stored
     * value that is not a number makes parseInt throw NumberFormatException.
     */
    private int getStoredSORT() {
        String restoredSORT = Utils.reStorePref(PREFIX_STORE_SORT + currParentId);
        int keySORT = SORT_POPULAR;
        if (restoredSORT != null) keySORT = Integer.parseInt(restoredSORT);
        return keySORT;
    }

    /**
     * For each cached product row of this section that has no small image, asks Utils to load its
     * first image, keyed by the row's obj_id and _id. Each finished load posts
     * notifyDataSetChanged through Utils.getHandler so visible rows bind again.
     */
    private void image_to_cache() {
        //Запрашиваем продукты, у которых нет картинки
        Cursor cursor = this_requests.getWithOutImage(currParentId, currTypeCache);
        for (boolean cont = cursor.moveToFirst(); cont; cont = cursor.moveToNext()) {
            try {
                Utils.loadFirstImageOfProductForBranch(cursor.getString(cursor.getColumnIndex("obj_id")),
                        cursor.getString(cursor.getColumnIndex("_id")),
                        new RequestCallBack() {
                            @Override
                            public void callBackCall(String s) {
                                Utils.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The image loads were given plain string ids, so closing the cursor here does not affect
        // them.
        cursor.close();
    }

    /**
     * Fetches only when the cache is empty: sections are checked as a whole in section_to_cache,
     * and products per section. An empty product cache starts the first page at offset 0 with 10
     * items; later pages come from the scroll listener.
     */
    private void data_to_cache() {
        if (currTypeCache.contentEquals(Utils.SectionTree.ACTION)) // если текущий вид кэша - дерево разделов
            section_to_cache();
        if (currTypeCache == Utils.ProductList.ACTION) {
            Cursor cursor = Utils.getCursorCache(Utils.ProductList.ACTION, currParentId, null);
            if (cursor.getCount() == 0)
                try {
                    product_to_cache(0, 10, currParentId); // если текущий вид кэша - список продуктов
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            cursor.close();
        }
    }

    public void tuneLoader() {
        // Each list takes its own loader id so lists stacked in the flipper do not share a loader;
        // the list's earlier loader is destroyed first, and the same id is destroyed on detach.
        destroyLoader(cntLoader);
        cntLoader = Utils.getCntFreeInstanceLoader();
        // The CursorLoader is built once here and handed out by onCreateLoader. Its query selects
        // cache rows for this parent and cache type.
        final CursorLoader cursorLoader = this_requests.this_cursor_loader(currParentId, currTypeCache);
        // initLoader below creates the loader through these callbacks under the fresh id.
        // onLoadFinished reads the mAdapter field when it runs, so it uses whichever adapter
        // tuneAdapter set last. getContext must be a MainActivity for that cast.
        LoaderManager.LoaderCallbacks callbacks =
                new LoaderManager.LoaderCallbacks() {
                    // Return the prepared CursorLoader for this list's loader id.
                    @Override
                    public Loader onCreateLoader(int id, Bundle args) {
                        if (id == cntLoader)
                            return cursorLoader;
                        return null;
                    }

                    // Swap the new cursor in; changeCursor closes the old one.
                    @Override
                    public void onLoadFinished(Loader loader, Object data) {
                        mAdapter.changeCursor((Cursor) data);
                    }

                    @Override
                    public void onLoaderReset(Loader loader) {
                    }
                };
        ((MainActivity) getContext()).getSupportLoaderManager().initLoader(cntLoader, null, callbacks);
    }

    /**
     * Chooses a row layout per level (root sections, inner sections, products) and fills all shown
     * text and images from the cached json column through a custom ViewBinder. The small column
     * sets a left icon. Products map the same json column to three views, and the binder tells
     * them apart by view id.
     */
    private void tuneAdapter() {
        int[] TO_FIELDS = new int[]{R.id.title, R.id.title, R.id.title, R.id.title, R.id.title};
        String[] FROM_COLUMNS = LocalData.LoaderMetaData.Cache.FROM_COLUMNS;

        // The root check comes first: parent "0" uses the root layout even though its cache type
        // is also the section tree.
        if (currParentId.contentEquals("0")) style = R.layout.item_root_sectoin_catalog;
        else if (currTypeCache == Utils.SectionTree.ACTION) style = R.layout.item_section_catalog;
        else if (currTypeCache == Utils.ProductList.ACTION) {
            style = R.layout.item_product_catalog;
            TO_FIELDS = new int[]{R.id.imageView, R.id.textView, R.id.title};
            FROM_COLUMNS = new String[]{"json", "json", "json"};
        }

        // The adapter starts without a cursor; the loader's onLoadFinished swaps one in.
        mAdapter =
                new SimpleCursorAdapter(
                        getContext(),
                        style,
                        null,
                        FROM_COLUMNS,
                        TO_FIELDS,
                        0);

        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // A stored image path in small becomes a 50 by 50 left drawable on the text view,
                // but only when the file exists and decodes.
                if (columnIndex == cursor.getColumnIndex("small")) {
                    if (cursor.getString(columnIndex) != null) {
                        Uri uri = Uri.parse(cursor.getString(columnIndex));
                        if (new File(uri.getPath()).exists()) {
                            Drawable drawable = Drawable.createFromPath(uri.getPath());
                            if (drawable != null) {
                                drawable.setBounds(0, 0, 50, 50);
                                ((TextView) view).setCompoundDrawables(drawable, null, null, null);
                            }
                        }
                    }
                } else if (columnIndex == cursor.getColumnIndex("json")) {
                    try {
                        // Each case parses the row's json column again; a parse failure is caught
                        // below and the view keeps its previous content.
                        switch (style) {
                            case android.R.layout.simple_list_item_2: {
                                JSONObject jsonObject = new JSONObject(cursor.getString(columnIndex));

                                switch (view.getId()) {
                                    case android.R.id.text1:
                                        ((TextView) view).setText(jsonObject.getString("id"));
                                        break;
                                    case android.R.id.text2:
                                        ((TextView) view).setText(jsonObject.getString("name"));
                                        break;
                                }
                                break;
                            }
                            case R.layout.item_section_catalog: {
                                //item_section_catalog - раздел внутри раздела
                                JSONObject jsonObject = new JSONObject(cursor.getString(columnIndex));
                                TextView tv = (TextView) view;
                                tv.setText(jsonObject.getString("name"));
                                break;
                            }
                            case R.layout.item_root_sectoin_catalog: {
                                JSONObject jsonObject = new JSONObject(cursor.getString(columnIndex));
                                TextView textView = (TextView) view;
                                textView.setText(jsonObject.getString("name"));
                                //Set Image for item
                                int idResImage = 0;
                                // The section id string is parsed to an int to pick a fixed icon
                                // resource; ids without a case leave idResImage at 0.
                                switch (Integer.parseInt(jsonObject.getString("id"))) {
                                    case 956:
                                        idResImage = R.drawable.icon_x1_0013_shape_82;
                                        break;
                                    case 975:
                                        idResImage = R.drawable.icon_x1_0013_shape_88;
                                        break;
                                    case 976:
                                        idResImage = R.drawable.icon_x1_0013_shape_82;
                                        break;
                                    case 957:
                                        idResImage = R.drawable.icon_x1_0013_shape_84;
                                        break;
                                    case 978:
                                        idResImage = R.drawable.icon_x1_0013_shape_90;
                                        break;
                                    case 963:
                                        idResImage = R.drawable.icon_x1_0013_shape_86;
                                        break;
                                    case 962:
                                        idResImage = R.drawable.icon_x1_0013_shape_83;
                                        break;
                                    case 955:
                                        idResImage = R.drawable.icon_x1_0013_shape_85;
                                        break;
                                    case 959:
                                        idResImage = R.drawable.icon_x1_0013_shape_81;
                                        break;
                                    case 965:
                                        idResImage = R.drawable.icon_x1_0013_shape_87;
                                        break;
                                }
                                // Sections without a mapped icon get no icon and no arrow. The
                                // icon and the text view's drawables are cleared because row views
                                // are reused.
                                if (idResImage != 0) {
                                    MainActivity act = Utils.getCurrMainActivity();
                                    // Icon and arrow are loaded through the current activity's
                                    // resources. The icon goes into the row's ImageView, and the
                                    // arrow goes on the right side of the text at its intrinsic
                                    // size.
                                    Drawable drawable = act.getResources().getDrawable(idResImage);
                                    (((ImageView) ((View) textView.getParent()).findViewById(R.id.image_of_item_root_catalog)))
                                            .setImageDrawable(drawable);

                                    drawable = act.getResources().getDrawable(R.drawable.icon_x1_0004_arrown);
                                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

                                } else {
                                    ((ImageView) ((View) textView.getParent()).findViewById(R.id.image_of_item_root_catalog)).setImageDrawable(null);
                                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                                break;
                            }

                            case R.layout.item_product_catalog: {
                                JSONObject jsonObject = new JSONObject(cursor.getString(columnIndex));
                                switch (view.getId()) {
                                    case R.id.title:
                                        ((TextView) view).setText(jsonObject.getString("name").replace("&quot;", "'"));
                                        break;

                                    case R.id.textView: {
                                        // For example, price "120" with priceOld "150" shows both
                                        // formatted. Equal strings clear the old price, so a
                                        // reused row shows none.
                                        String price = jsonObject.getString("price");
                                        String priceOld = jsonObject.getString("priceOld");
                                        TextView textView_priceOld =
                                                ((TextView) ((View) view.getParent()).findViewById(R.id.textView_old_price));

                                        if (!priceOld.contentEquals(price))
                                            textView_priceOld.setText(Utils.format_rub(priceOld));
                                        else
                                            textView_priceOld.setText("");

                                        // A price of "0" shows the announce_a_sale text and passes
                                        // the view to CallBack_send. Any other price is formatted,
                                        // and the view loses any click listener, since a reused
                                        // row view may have been bound to a zero-price item
                                        // before.
                                        if (price.contentEquals("0")) {
                                            price = getContext().getString(R.string.announce_a_sale);
                                            new CallBack_send(view);
                                        } else {
                                            price = Utils.format_rub(price);
                                            view.setOnClickListener(null);
                                        }
                                        ((TextView) view).setText(price);
                                        break;
                                    }
                                    case R.id.imageView: {
                                        // Kept unfocusable so the image does not take focus away
                                        // from the list row.
                                        view.setFocusable(false);
                                        // The image is set only when the file at the cached
                                        // cacheImage path exists.
                                        String pathImage = jsonObject.getString("cacheImage");
                                        if (new File(String.valueOf(Uri.parse(pathImage).getPath())).exists()) {
                                            ((ImageView) view).setImageURI(Uri.parse(pathImage));
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true for every column tells SimpleCursorAdapter the binding is done,
                // so its default text binding never runs, even for columns not handled above.
                return true;
            }
        });

        setAdapter(mAdapter);
    }

    /**
     * Fetches the whole section tree once, when the cache holds no section rows. It shows a modal
     * wait dialog, sends a single subrequest of SectionTree.ACTION with "null", and stores the
     * reply's section subresponse through Utils.storeSectionToCache. The dialog's own callback
     * does nothing.
     */
    private void section_to_cache() {
        Cursor cursor = Utils.getCursorCache(Utils.SectionTree.ACTION, null, null);
        if (cursor.getCount() == 0) {
            DialogModalAsyncTask waitDialog = new DialogModalAsyncTask(Utils.getCurrMainActivity(), new RequestCallBack() {
                @Override
                public void callBackCall(String string) {
                }
            });
            waitDialog.setText(Utils.getCurrMainActivity().getString(R.string.mess_dialog_modal_create_catalog));
            waitDialog.show();

            StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
            stringEntryBuilder.add(Utils.SectionTree.ACTION, "null");

            new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(), new RequestCallBackApteka() {
                @Override
                public void callBackCall(JSONObject jsonObject) throws JSONException {
                    JSONObject subresponsesList = Utils.convertJSON(jsonObject);
                    JSONObject subresponse = subresponsesList.getJSONObject(Utils.SectionTree.ACTION);
                    Utils.storeSectionToCache(subresponse);
                }
            });
        }
        cursor.close();
    }

    /**
     * Sends one page request of limit products starting at offset, filtered to productParent,
     * ordered by jsonObjectSort, for the selected branch. For example, offset 20 with limit 10
     * asks for products 21 to 30. A reply with status ok is stored in the cache, and the number of
     * rows stored decides whether the section is marked as ended.
     */
    private void product_to_cache(final int offset, final int limit,
                                  final String productParent) throws JSONException {
        // Only one product request runs at a time. The flag is cleared before the request and set
        // again once a response is parsed or found unreadable, so scroll or focus events during a
        // request are dropped rather than queued.
        if (isProcessOFF) {
            //Если помещение в кэш продукт текущего раздела было прекращено из-за достижения конца списка
            //то дальнейший запросы на помещение продуктов в кэш необходимо прекращать.
            String restored_END_SECTION = Utils.reStorePref(PREFIX_STORE_END_SECTION + currParentId);
            if (restored_END_SECTION != null && restored_END_SECTION.contentEquals(END_SECTION)) {
                //Показываем сообщение о достижении конца списка.
                if (restored_END_SECTION.contentEquals(END_SECTION)) {
                    // end_list_showed limits the end-of-list toast to one showing until a sort
                    // button resets it.
                    if (!tune_this.isEnd_list_showed()) {
                        tune_this.setEnd_list_showed(true);
                        MainActivity context = (MainActivity) getContext();
                        Toast.makeText(context, new StringBuilder()
                                .append(context.getString(R.string.end_list)).append(" ")
                                .append(currParent.getString("name")), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                isProcessOFF = false;
                StringEntryBuilder stringEntryBuilder = new StringEntryBuilder();
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectFilter = new JSONObject();

                String curr_region = Utils.getSelectedBranch().getId();

                jsonObject.put("branch", curr_region);
                jsonObject.put("order", jsonObjectSort);
                jsonObject.put("limit", limit);
                jsonObject.put("offset", offset);
                jsonObjectFilter.put("section", productParent);
                jsonObject.put("filter", jsonObjectFilter);

                stringEntryBuilder.add(Utils.ProductList.ACTION, jsonObject);

                new AsyncRequestApteka(stringEntryBuilder.BuildSubrequests(), new RequestCallBackApteka() {
                    @Override
                    public void callBackCall(JSONObject jsonObject) {
                        try {
                            JSONObject subresponsesList = Utils.convertJSON(jsonObject);
                            JSONObject subresponseProductList = subresponsesList.getJSONObject(Utils.ProductList.ACTION);
                            String status = subresponseProductList.getString("status");
                            if (status.contentEquals("ok")) {
                                JSONArray productsList = subresponseProductList.getJSONArray("result");
                                int cnt_stored = Utils.storeProductToCache(productsList, productParent,
                                        new RequestCallBack() {
                                            @Override
                                            public void callBackCall(String s) {
                                                Utils.getHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                // For example, with branch "5" selected, an empty page stores "5",
                                // and later requests in that branch stop at the check above. Once
                                // END_SECTION holds "7" after the user switches branch, the stored
                                // "5" no longer matches and loading resumes.
                                if (cnt_stored == 0) { //Если ничего не было помещено в кэш бд
                                    //то достигнут конец списка продуктов текущего раздела
                                    //запоминаем, что для текущего раздела достигнут конец списка
                                    Utils.storePref(PREFIX_STORE_END_SECTION + currParentId, END_SECTION);
                                } else {
                                    //запоминаем, что для текущего раздела в список можно подгрузить ещё продуктов
                                    Utils.storePref(PREFIX_STORE_END_SECTION + currParentId, "");
                                }
                            } else {
                                //status = error
                                Utils.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any status other than ok sends the user to navigation
                                        // drawer item 0, posted through Utils.getHandler.
                                        MainActivity act = Utils.getCurrMainActivity();
                                        act.getNavigationDrawerFragment().selectItem(0);
                                    }
                                });
                            }
                            // The guard is released after every parsed reply, whether its status
                            // was ok or an error.
                            isProcessOFF = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be read releases the guard as well.
                            isProcessOFF = true;
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the parent section JSON this list shows; it is null when tune_instans could not
     * parse the hand-off string.
     */
    public JSONObject getCurrParent() {
        return currParent;
    }

    /**
     * Groups the setup steps that tune() calls, and holds end_list_showed, the flag that limits
     * the end-of-list toast to one showing.
     */
    class tune_this {

        boolean end_list_showed = false;

        public boolean isEnd_list_showed() {
            return end_list_showed;
        }

        public void setEnd_list_showed(boolean end_list_showed) {
            this.end_list_showed = end_list_showed;
        }

        public void tune_instans() {
            JSONArray subcats;
            try {
                // Utils.parent_for_new_instance is set by the item click of the list one level up
                // just before this view is inflated. It must hold the parent section's JSON with
                // an "id" and a "subcats" array.
                currParent = new JSONObject(Utils.parent_for_new_instance);
                subcats = currParent.getJSONArray("subcats");
                currParentId = currParent.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.show_my_toast(Utils.getCurrMainActivity().getString(R.string.error_root_parent_of_catalog));
                return;
            }

            // For example, id "0" is the root and always shows sections, a parent with 3 subcats
            // shows sections, and a parent with an empty subcats array shows its products.
            if (currParentId.contentEquals("0"))
                currTypeCache = Utils.SectionTree.ACTION;
            else if (subcats.length() > 0)
                currTypeCache = Utils.SectionTree.ACTION;
            else // показываем продукты
                currTypeCache = Utils.ProductList.ACTION;

            if (currTypeCache.contentEquals(Utils.ProductList.ACTION)) {
//                Если начинаем новый просмотр списка продуктов для текущего раздела, то
//                помечаем, что список продуктов текущего раздела в данной ветке собран не полностью
                Utils.storePref(PREFIX_STORE_END_SECTION + currParentId, "");
            }
        }

        /**
         * The sort header exists only on product lists, so buttonPopular and buttonPrice stay null
         * for section lists. Every use of them below sits behind the same cache type check.
         */
        public void tune_UI() {
            if (currTypeCache.contentEquals(Utils.ProductList.ACTION)) {
                MainActivity activity = ((MainActivity) getContext());
                View header = activity.getLayoutInflater().inflate(R.layout.header_catalog, null);
                addHeaderView(header);
                buttonPopular = (Button) header.findViewById(R.id.button_order_popularity);
                buttonPrice = (Button) header.findViewById(R.id.button_order_price);
            }
        }

        public void tune_Listeners() {
            onFocusChangeListener =
                    new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Only focus changes on the view with id ListCatalog_v02 act. If the
                            // adapter already has a cursor and it is empty, the cache fill is
                            // tried again.
                            int id_view_changing_focus = v.getId();
                            Cursor cursor = mAdapter.getCursor();
                            switch (id_view_changing_focus) {
                                case R.id.ListCatalog_v02:
                                    if (cursor != null)
                                        if (mAdapter.getCursor().getCount() == 0)
                                            data_to_cache();
                                    break;
                            }
                        }
                    };
            setOnFocusChangeListener(onFocusChangeListener);

            setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    if (currTypeCache == Utils.ProductList.ACTION) {
                        Cursor cursor = mAdapter.getCursor();
                        int last_visible_position = absListView.getLastVisiblePosition();
                        int cnt_cursor = cursor.getCount();
                        // Positions include the sort header, so with 10 cursor rows the last row
                        // sits at position 10. The next page is requested once position 7 or later
                        // is visible.
                        if (last_visible_position > cnt_cursor) return;
                        if (last_visible_position >= cnt_cursor - 3) { //если осталось меньше трёх продуктов до конца списка продуктов
                            try {
                                // The offset is the number of rows cached for this section, read
                                // through a fresh cursor that is closed at once, so the next page
                                // starts right after what is stored.
                                Cursor cacheCursor = Utils.getCursorCache(Utils.ProductList.ACTION, currParentId, null);
                                int sizeCache = cacheCursor.getCount();
                                cacheCursor.close();
                                product_to_cache(sizeCache, 10, currParentId); //то, догружаем ещё 10 продуктов
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                }
            });

            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Cursor cursor = mAdapter.getCursor();
                    // i counts the sort header of a product list as well
                    if (!cursor.moveToPosition(i - getHeaderViewsCount()))
                        return;
                    FlipperCatalog flipperCatalog = (FlipperCatalog) Utils.getCurrMainActivity().findViewById(R.id.viewBaseFlipper);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // For sections, the clicked JSON is put into Utils.parent_for_new_instance
                    // before listcatalog is inflated, because the new ListCatalog's constructor
                    // reads it. addView and showNext then put the new level on top of the flipper.
                    // With no branch selected, the user is sent to drawer item 0 instead.
                    if (currTypeCache.contentEquals(Utils.SectionTree.ACTION)){
                        String curr_region = Utils.getSelectedBranch().getId();
                        if (curr_region.length()==0) {
                            MainActivity act = Utils.getCurrMainActivity();
                            act.getNavigationDrawerFragment().selectItem(0);
                        } else {
                            Utils.parent_for_new_instance = jsonObject.toString();
                            View catalog = Utils.getCurrMainActivity().getLayoutInflater().
                                    inflate(R.layout.listcatalog, flipperCatalog, false);
                            flipperCatalog.addView(catalog);
                            flipperCatalog.showNext();
                        }
                    } else if (currTypeCache.contentEquals(Utils.ProductList.ACTION)) {
                        try {

                            // The clicked product is stored in Utils.curr_drug as an HListHItem
                            // carrying its id and full JSON before the details layout is inflated
                            // and shown in the flipper.
                            HListHItem hListHItem = new HListHItem();
                            hListHItem.setId(jsonObject.getString("id"));
                            hListHItem.setDetailsProduct(jsonObject);
                            Utils.curr_drug = hListHItem;
                            View catalog = Utils.getCurrMainActivity().getLayoutInflater().
                                    inflate(R.layout.product_details_add, flipperCatalog, false);
                            flipperCatalog.showNext(catalog);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Each sort button first clears this section's end marker, so paging can start again
            // under the new order.
            if (currTypeCache.contentEquals(Utils.ProductList.ACTION)) {
                buttonPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.storePref(PREFIX_STORE_END_SECTION + currParentId, "");
                        load_sort_by_price();
                    }
                });

                buttonPopular.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.storePref(PREFIX_STORE_END_SECTION + currParentId, "");
                        load_sort_by_popular();
                    }
                });
            }
        }

        /**
         * Sets the request order to popularity ascending. Only when the stored sort differs does
         * it store the new code, clear the section's product cache and fetch the first page again.
         * It always restyles the buttons and rebuilds the loader and adapter.
         */
        private void load_sort_by_popular() {
            setEnd_list_showed(false);
            try {
                jsonObjectSort = new JSONObject();
                jsonObjectSort.put("popularity", "asc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Если для текущего раздела в данный момент выбранный вид сортировки
            //отличается от запрашиваемого, то производим следующие действия:
            //1) Устанавливаем в базе данных новый вид сортировки
            //2) Очищаем кэш продуктов для данного раздела
            //3) Принудительно вызваем функцию загрузки данных в кэш
            if (getStoredSORT() != SORT_POPULAR) {
                Utils.
                        storePref(PREFIX_STORE_SORT
                                + currParentId, Integer.toString(SORT_POPULAR));
                Utils.clearCache(Utils.ProductList.ACTION, currParentId);
                data_to_cache();
            }
            // These colours and backgrounds mark popularity as the active sort.
            buttonPopular.setTextColor(getContext().getResources().getColor(R.color.my_color_3));
            buttonPrice.setTextColor(getContext().getResources().getColor(R.color.my_color_0));
            buttonPopular.setBackgroundDrawable(((MainActivity) getContext()).getResources().getDrawable(R.drawable.button5_background));
            buttonPrice.setBackgroundDrawable(((MainActivity) getContext()).getResources().getDrawable(R.drawable.button8_background));
            // When this runs from tune_sort during construction, tune() builds the loader and
            // adapter again once setup finishes.
            tuneLoader();
            tuneAdapter();

        }

        /**
         * Mirrors the popularity path with order price descending and code SORT_PRICE. It restyles
         * the buttons and leaves the loader and adapter as they are.
         */
        private void load_sort_by_price() {
            setEnd_list_showed(false);
            try {
                jsonObjectSort = new JSONObject();
                jsonObjectSort.put("price", "desc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Если для текущего раздела в данный момент выбранный вид сортировки
            //отличается от запрашиваемого, то производим следующие действия:
            //1) Устанавливаем в базе данных новый вид сортировки
            //2) Очищаем кэш продуктов для данного раздела
            //3) Принудительно вызваем функцию загрузки данных в кэш
            if (getStoredSORT() != SORT_PRICE) {
                Utils.
                        storePref(PREFIX_STORE_SORT
                                + currParentId, Integer.toString(SORT_PRICE));
                Utils.clearCache(Utils.ProductList.ACTION, currParentId);
                data_to_cache();
            }
            buttonPopular.setTextColor(getContext().getResources().getColor(R.color.my_color_0));
            buttonPrice.setTextColor(getContext().getResources().getColor(R.color.my_color_3));
            buttonPopular.setBackgroundDrawable(((MainActivity) getContext()).getResources().getDrawable(R.drawable.button6_background));
            buttonPrice.setBackgroundDrawable(((MainActivity) getContext()).getResources().getDrawable(R.drawable.button7_background));
        }

        /**
         * Applies the stored sort on product lists; any unknown stored code falls back to
         * popularity. jsonObjectSort is null until this runs, so it must come before the first
         * product request.
         */
        public void tune_sort() {
            if (currTypeCache.contentEquals(Utils.ProductList.ACTION)) {
                switch (getStoredSORT()) {
                    case SORT_POPULAR:
                        load_sort_by_popular();
                        break;
                    case SORT_PRICE:
                        load_sort_by_price();
                        break;
                    default:
                        load_sort_by_popular();
                }
            }

        }

    }

    /**
     * Static query helpers over the cache content URI; both filter on parent and type_cache
     * through bound ? arguments.
     */
    static class this_requests {

        /**
         * Returns rows of a section whose small image column is null. Rows whose parent is "0" are
         * excluded, so root sections are never returned.
         */
        public static Cursor getWithOutImage(final String currParentId, final String currTypeCache) {
            String where = "parent = ? AND type_cache = ? " +
                    "AND small is null  AND parent <> \"0\"";
            String[] whereArgs = new String[]{currParentId, currTypeCache};
            ContentResolver contentResolver = Utils.getCurrMainActivity().getContentResolver();
            return contentResolver.query(LocalData.LoaderMetaData.Cache.CONTENT_URI, LocalData.LoaderMetaData.Cache.PROJECTION, where, whereArgs, null);
        }

        /**
         * No sort order is given, so rows arrive in the provider's default order.
         */
        public static CursorLoader this_cursor_loader(final String currParentId, final String currTypeCache) {
            String where = "parent = ? AND type_cache = ?";
            String[] whereArgs = new String[]{currParentId, currTypeCache};
            return new CursorLoader(Utils.getCurrMainActivity()
                    , LocalData.LoaderMetaData.Cache.CONTENT_URI, LocalData.LoaderMetaData.Cache.PROJECTION, where, whereArgs, null);
        }
    }

}
