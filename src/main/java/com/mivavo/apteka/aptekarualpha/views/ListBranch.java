/*
 * Shows pharmacy branches as the groups of an expandable list, with each branch's towns as
 * children, and stores the user's pick as the selected branch. Construction runs tune: it starts a
 * CursorLoader over the cache rows of the branch type and sets the click listeners. If the branch
 * cache is empty it also downloads branches behind a modal dialog, and it builds the adapter over
 * continentList last. Each load result rebuilds continentList from the cached branch JSON and
 * fills towns from the town cache. A group click fetches a branch's towns when that cache has
 * none. Attaching wires the activity's SearchView to filter the adapter, and detaching destroys
 * the loader.
 */
package com.mivavo.apteka.aptekarualpha.views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;
import com.mivavo.apteka.aptekarualpha.activities.MainActivity;
import com.mivavo.apteka.aptekarualpha.common.Hierarchy.HListHItem;
import com.mivavo.apteka.aptekarualpha.common.MyExpandableListView.Continent;
import com.mivavo.apteka.aptekarualpha.common.MyExpandableListView.Country;
import com.mivavo.apteka.aptekarualpha.common.MyExpandableListView.MyExpandableListAdapter;
import com.mivavo.apteka.aptekarualpha.common.Utils;
import com.mivavo.apteka.aptekarualpha.providers.LocalData;
import com.mivavo.apteka.aptekarualpha.request.AsyncRequestApteka;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBack;
import com.mivavo.apteka.aptekarualpha.request.RequestCallBackApteka;
import com.mivavo.apteka.aptekarualpha.request.StringEntryBuilder;
import com.mivavo.apteka.aptekarualpha.views.dialogs.DialogModalAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListBranch extends ExpandableListView {
    private View.OnClickListener onClickListenerTextViewGroup;
    public OnGroupClickListener onGroupClickListener;
    public OnChildClickListener onChildClickListener;
    /**
     * Group list given to every adapter that tuneAdapter builds; onLoadFinished clears and refills
     * it, with cities placed before the other branches.
     */
    private ArrayList<Continent> continentList = new ArrayList<Continent>();

    private SearchView searchView;
    /**
     * Null until tuneAdapter runs at the end of tune; onLoadFinished and the search listeners read
     * it.
     */
    private ExpandableListBranchAdapter listBranchAdapter;
    /**
     * One-shot listener: a branch or town pick calls it with an empty string and then sets it back
     * to null.
     */
    private RequestCallBack callBack;
    /**
     * Id of this view's loader in the activity's LoaderManager, taken from
     * Utils.getCntFreeInstanceLoader and used to init, force-load and destroy that same loader.
     */
    private int cntLoader;

    public ListBranch(Context context) {
        super(context);
        tune();
    }

    public ListBranch(Context context, AttributeSet attrs) {
        super(context, attrs);
        tune();
    }

    public ListBranch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tune();
    }

    public void setCallBack(RequestCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The SearchView belongs to the current main activity, not to this view, so it is looked
        // up there on each attach.
        searchView = (SearchView) Utils.getCurrMainActivity().findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                listBranchAdapter.filterData(s);
                expandAll();

                //скрыть клавиатуру
                InputMethodManager imm = (InputMethodManager)Utils.getCurrMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // Returning true marks the submit as handled, so the SearchView takes no default
                // action after the keyboard is hidden.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke, and all groups are expanded afterwards so
                // that the matching children stay visible.
                listBranchAdapter.filterData(s);
                expandAll();
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clears the filter when the search closes; returning false lets the SearchView go
                // on with its default close handling.
                listBranchAdapter.filterData("");
                return false;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the loader started in tuneLoader; the dialog callback in loadBranchToCache
        // checks for this before forcing a reload.
        Utils.getCurrMainActivity().getSupportLoaderManager().destroyLoader(cntLoader);
    }

    private void tune(){
        // The order matters: the loader id exists before loadBranchToCache can run, because its
        // dialog callback reads cntLoader, and the adapter is built last.
        callBack = null;
        tuneLoader();
        tuneSetClickListener();

        // This cursor is only needed for its row count and is closed right after; a count of 0
        // starts the branch download.
        Cursor cursor = Utils.getCursorCache(Utils.Branch.ACTION, null, null);
        //если кеш филиалов не создан, то создаем
        if (cursor.getCount()==0){
            loadBranchToCache();
        }
        cursor.close();
        tuneAdapter();
    }

    private void tuneLoader(){
        cntLoader = Utils.getCntFreeInstanceLoader();
        LoaderManager.LoaderCallbacks loaderCallbacksBranch = new android.support.v4.app.LoaderManager.LoaderCallbacks() {


            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                // Selects the cache rows whose type_cache column equals the branch action name.
                String where = "type_cache = \"" + Utils.Branch.ACTION + "\"";
                return new CursorLoader(
                        Utils.getCurrMainActivity(),
                        LocalData.LoaderMetaData.Cache.CONTENT_URI,
                        LocalData.LoaderMetaData.Cache.PROJECTION,
                        where,
                        null,//selectionArgs
                        null);
            }

            @Override
            public void onLoadFinished(Loader loader, Object data) {
                Cursor cursorBranch = (Cursor) data;
                // continentList is rebuilt on each load: cities go in as they are read, and the
                // other branches wait in continentListFar.
                continentList.clear();
                ArrayList<Continent> continentListFar = new ArrayList<Continent>();
                for (boolean isEnd = cursorBranch.moveToFirst(); isEnd; isEnd = cursorBranch.moveToNext()) {
                    try {
                        JSONObject jsonBranch = new JSONObject(cursorBranch.getString(cursorBranch.getColumnIndex("json")));
                        String continentId = jsonBranch.getString("id");
                        Continent continent = null;
                        // Looks for an adapter group with this branch id. A matching group with no
                        // towns gets them from the town cache, and a collapse and expand is posted
                        // to the handler so that the new children are shown.
                        for (int i = 0; i < listBranchAdapter.getGroupCount(); ++i) {
                            continent = (Continent) listBranchAdapter.getGroup(i);
                            if (continent.getId().contentEquals(continentId)) {
                                if (continent.getCountryList().size() == 0) {
                                    addCountry(continent);
                                    // Copy of the loop index, because the runnable needs an
                                    // effectively final value.
                                    final int finalI = i;
                                    Utils.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            collapseGroup(finalI);
                                            expandGroup(finalI);
                                        }
                                    });
                                }
                                break;
                            }
                        }
                        // continent is still null here only when the adapter had no groups to
                        // scan; then a new group is built from the row's id, title and
                        // minOrderSum.
                        if (continent == null) {
                            // если континента еще не было в списке, то создать его
                            continent = new Continent(continentId, jsonBranch.getString("title"), new ArrayList<Country>());
                            continent.setMinSum(jsonBranch.getString("minOrderSum"));
                            // The isCity key is optional: getBoolean is called only when the key
                            // is present, so rows without it do not throw.
                            for (Iterator iterator = jsonBranch.keys(); iterator.hasNext(); ) {
                                if (iterator.next().toString().contentEquals("isCity")) {
                                    continent.setShowAsChildren(jsonBranch.getBoolean("isCity"));
                                }
                            }
                            addCountry(continent);
                            // Example: rows A (isCity true), B (isCity false) and C (isCity true)
                            // end up ordered A, C, B once the far list is appended below.
                            if (continent.isShowAsChildren()) {
                                continentList.add(continent);
                            } else {
                                continentListFar.add(continent);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed row is logged and skipped, and the remaining cursor rows are
                        // still read.
                        e.printStackTrace();
                    }
                }

                //добавляем к остальным "дальние"
                for (Continent continentFar : continentListFar) {
                    continentList.add(continentFar);
                }

                // Builds the adapter only while it shows no groups, as on the first load after the
                // branch cache was empty.
                if (listBranchAdapter.getGroupCount()==0) {
                    tuneAdapter();
                }
            }

            // Appends the town names cached for this branch as Country children, each with an
            // empty first argument and 0 as the third. If the town cache has no row for the
            // branch, nothing is added.
            private void addCountry(Continent continent) throws JSONException {
                Cursor cursorTown = Utils.getCursorCache(Utils.Pharmacy.ACTION_TOWN, continent.getId(), null);
                if (cursorTown.moveToFirst()) {
                    JSONArray jsonArrayTowns = new JSONArray(cursorTown.getString(cursorTown.getColumnIndex("json")));
                    for (int k = 0; k < jsonArrayTowns.length(); ++k) {
                        continent.getCountryList().add(new Country("", jsonArrayTowns.getString(k),0));
                    }
                }
                cursorTown.close();
            }

            @Override
            public void onLoaderReset(Loader loader) {
            }
        };
        ((MainActivity) getContext()).getSupportLoaderManager().initLoader(cntLoader, null, loaderCallbacksBranch);
    }

    private void tuneSetClickListener(){
        // Selects a whole branch, with no town, when the group's title text is tapped.
        onClickListenerTextViewGroup = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getGroupView sets each title's view id to its group position, so v.getId() is
                // the index of the tapped group.
                Continent continent = (Continent) listBranchAdapter.getGroup(v.getId());
                HListHItem hListHItem = new HListHItem();
                hListHItem.setId(continent.getId());
                hListHItem.setTitle(continent.getName());
                hListHItem.setMinSum(continent.getMinSum());
                Utils.setSelectedBranch(hListHItem);
                Utils.show_soft_keyboard(searchView, false);
                Utils.getCurrMainActivity().onOptionsItemSelected(null);
                // callBack fires at most once per setCallBack, because it is cleared right after
                // the call.
                if (callBack != null) {
                    callBack.callBackCall("");
                    callBack = null;
                }
            }
        };

        onChildClickListener = new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Continent continent = (Continent) listBranchAdapter.getGroup(groupPosition);
                HListHItem hListHItem = new HListHItem();
                hListHItem.setId(continent.getId());
                hListHItem.setTitle(continent.getName());
                hListHItem.setMinSum(continent.getMinSum());
                // childPosition indexes the group's country list in the order addCountry filled
                // it, so this is the tapped town's name.
                hListHItem.setTown(continent.getCountryList().get(childPosition).getName());
                Utils.setSelectedBranch(hListHItem);
                Utils.show_soft_keyboard(searchView, false);
                Utils.getCurrMainActivity().onOptionsItemSelected(null);
                if (callBack != null) {
                    callBack.callBackCall("");
                    callBack = null;
                }
                // Returning false leaves the click unconsumed, so the list's default child
                // handling still runs.
                return false;
            }
        };
        setOnChildClickListener(onChildClickListener);

        onGroupClickListener = new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Continent continent = (Continent) listBranchAdapter.getGroup(groupPosition);
                Cursor cursor = Utils.getCursorCache(Utils.Pharmacy.ACTION_TOWN, continent.getId(), null);
                // Towns are requested from the server only when the town cache has no row for this
                // branch.
                if (!cursor.moveToFirst()) {
                    //в кеше пусто
                    StringEntryBuilder builder = new StringEntryBuilder();
                    JSONObject jsonFilter = new JSONObject();
                    try {
                        jsonFilter.put("branch", continent.getId());
                        builder.add(Utils.Pharmacy.ACTION_TOWN, jsonFilter);

                        new AsyncRequestApteka(builder.BuildSubrequests(), new RequestCallBackApteka() {
                            @Override
                            public void callBackCall(JSONObject jsonObject_sync) throws JSONException {
                                // A null response stores nothing; otherwise the result array is
                                // cached under the branch id.
                                if (jsonObject_sync != null) {
                                    jsonObject_sync = Utils.convertJSON(jsonObject_sync);
                                    //получить ссылку на error, status, result
                                    JSONArray jsonArray = jsonObject_sync.getJSONObject(Utils.Pharmacy.ACTION_TOWN).getJSONArray("result");
                                    //именно тут сохраняем для одного
                                    Utils.storeTownToCache(jsonArray, continent.getId());
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
                // Returning false lets the list expand or collapse the group as usual.
                return false;
            }
        };
        setOnGroupClickListener(onGroupClickListener);

    }

    private void tuneAdapter(){
        // Replaces the adapter with a new one over continentList; it is called at construction,
        // after a load that finds no groups, and after the branch download.
        listBranchAdapter = new ExpandableListBranchAdapter(Utils.getCurrMainActivity(), continentList);
        setAdapter(listBranchAdapter);
    }


    /**
     * Expands each group by index, reading the count from the adapter at the time of the call.
     */
    private void expandAll() {
        int count = listBranchAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            expandGroup(i);
        }
    }

    /**
     * Shows a modal wait dialog. Its callback rebuilds the adapter and forces the branch loader, if
     * still there, to reload on the handler's thread, so cntLoader must already be initialised.
     */
    private void loadBranchToCache(){
        //создаем DialogModalAsyncTask
        DialogModalAsyncTask waitDialog = new DialogModalAsyncTask(Utils.getCurrMainActivity(),
                new RequestCallBack() {
                    @Override
                    public void callBackCall(String data) {
                        Utils.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                tuneAdapter();
                                // A screen left meanwhile has destroyed its loader on detach.
                                Loader loader = Utils.getCurrMainActivity().getSupportLoaderManager().getLoader(cntLoader);
                                if (loader != null)
                                    loader.forceLoad();
                            }
                        });
                    }
                });
        waitDialog.setText(Utils.getCurrMainActivity().getString(R.string.mess_dialog_modal_create_branches));
        waitDialog.show();

        StringEntryBuilder builder = new StringEntryBuilder();

        // A single subrequest for the branch action, with the literal string "null" as its filter.
        builder.add(Utils.Branch.ACTION, "null");

        //вызываем асинхронный запрос
        new AsyncRequestApteka(builder.BuildSubrequests(), new RequestCallBackApteka() {
            @Override
            public void callBackCall(JSONObject jsonObject_sync) throws JSONException {
                if (jsonObject_sync != null) {
                    jsonObject_sync = Utils.convertJSON(jsonObject_sync);

                    //получить ссылку на error, status, result
                    JSONObject result = jsonObject_sync.getJSONObject(Utils.Branch.ACTION);
                    // Branches are stored only when the status is "ok"; each element of the result
                    // array is passed to Utils.storeBranchToCache.
                    if (result.getString("status").contentEquals("ok")) {
                        JSONArray jsonArray = result.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject j = jsonArray.getJSONObject(i);
                            Utils.storeBranchToCache(j);
                        }
                    }
                }
            }
        });

    }

    /**
     * Adapter over the Continent groups; it picks the group row layout per branch and hooks up the
     * title clicks.
     */
    class ExpandableListBranchAdapter extends MyExpandableListAdapter {
        public ExpandableListBranchAdapter(Context context, ArrayList<Continent> groups) {
            super(context, groups);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final Country country = (Country) getChild(groupPosition, childPosition);
            LayoutInflater layoutInflater = null;
            // Recycled child rows are reused as they are; only a missing convertView is inflated
            // from row_town.
            if (convertView == null) {
                layoutInflater = (LayoutInflater) Utils.getCurrMainActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.row_town, null);
            }


            TextView tv = (TextView) convertView.findViewById(R.id.title);
            tv.setText(country.getName().trim());
            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Continent continent = (Continent) getGroup(groupPosition);

            // convertView is not reused for groups; a fresh row is inflated each time, row_town
            // for cities and row_branch for other branches.
            LayoutInflater layoutInflater = (LayoutInflater) Utils.getCurrMainActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if (continent.isShowAsChildren()) {
                view = layoutInflater.inflate(R.layout.row_town, null);
            } else {
                view = layoutInflater.inflate(R.layout.row_branch, null);
            }
            TextView tv = (TextView) view.findViewById(R.id.title);
            tv.setText(continent.getName().trim());
            tv.setOnClickListener(onClickListenerTextViewGroup);
            // The view id carries the group position that onClickListenerTextViewGroup reads back,
            // and it is set again on every bind.
            tv.setId(groupPosition);
            return view;
        }

    }


}
