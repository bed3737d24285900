package com.mivavo.apteka.aptekarualpha.common.MyExpandableListView;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

/**
 * Groups are Continents, children their Countries. The adapter keeps its own copy of the list it
 * is given (the same Continent objects), so a caller that refills its list builds a new adapter;
 * filterData narrows the copy and "" brings the whole list back.
 */
public abstract class MyExpandableListAdapter extends BaseExpandableListAdapter {
    protected Context context;
    private ArrayList<Continent> continentList;
    private ArrayList<Continent> originalList;

    public MyExpandableListAdapter(Context context, ArrayList<Continent> continentList) {
        this.context = context;
        this.continentList = new ArrayList<Continent>(continentList);
        this.originalList = new ArrayList<Continent>(continentList);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return continentList.get(groupPosition).getCountryList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return continentList.get(groupPosition).getCountryList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return continentList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return continentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * A group whose name matches stays whole; otherwise it stays with only its matching children,
     * as a new Continent, or goes. The match ignores case.
     */
    public void filterData(String query) {
        query = query.toLowerCase();
        continentList.clear();
        for (Continent continent : originalList) {
            if (continent.getName().toLowerCase().contains(query)) {
                continentList.add(continent);
                continue;
            }
            ArrayList<Country> found = new ArrayList<Country>();
            for (Country country : continent.getCountryList()) {
                if (country.getName().toLowerCase().contains(query))
                    found.add(country);
            }
            if (found.size() > 0) {
                Continent narrowed = new Continent(continent.getId(), continent.getName(), continent.getMinSum(), found);
                narrowed.setShowAsChildren(continent.isShowAsChildren());
                continentList.add(narrowed);
            }
        }
        notifyDataSetChanged();
    }
}
