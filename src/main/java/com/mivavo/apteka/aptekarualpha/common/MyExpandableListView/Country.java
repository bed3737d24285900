package com.mivavo.apteka.aptekarualpha.common.MyExpandableListView;

/**
 * A child entry of a Continent: a name, and a second text shown under it.
 */
public class Country {
    private String code;
    private String name;
    private int population;
    private String details = "";

    public Country(String code, String name, int population) {
        this.code = code;
        this.name = name;
        this.population = population;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
