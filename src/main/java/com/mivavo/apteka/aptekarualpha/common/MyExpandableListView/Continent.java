/*
 * Holds one group for an expandable list: an id, a name, an optional minimum-sum string and the
 * Country entries under it, plus a showAsChildren flag that starts false.
 */
package com.mivavo.apteka.aptekarualpha.common.MyExpandableListView;

import java.util.ArrayList;

public class Continent {
    private String id;
    private String minSum;
    private String name;
    /**
     * The initializer's empty list is replaced by each constructor's argument, so a null argument
     * leaves the field null.
     */
    private ArrayList<Country> countryList = new ArrayList<Country>();
    private boolean showAsChildren = false;

    public Continent(String id, String name,String minSum, ArrayList<Country> countryList) {
        this.id = id;
        this.name = name;
        this.countryList = countryList;
        this.minSum = minSum;
    }

    /**
     * Leaves minSum null; setMinSum can fill it later.
     */
    public Continent(String id, String name, ArrayList<Country> countryList) {
        this.id = id;
        this.name = name;
        this.countryList = countryList;
    }


    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public ArrayList<Country> getCountryList() {
        return countryList;
    }
    public void setCountryList(ArrayList<Country> countryList) {
        this.countryList = countryList;
    }

    public String getId() {
        return id;
    }

    public boolean isShowAsChildren() {
        return showAsChildren;
    }

    public void setShowAsChildren(boolean showAsChildren) {
        this.showAsChildren = showAsChildren;
    }

    public String getMinSum() {
        return minSum;
    }

    public void setMinSum(String minSum) {
        this.minSum = minSum;
    }
}
