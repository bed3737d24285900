package com.mivavo.apteka.aptekarualpha.common.MyExpandableListView;

/**
 * A child entry of a Continent: a name, and a second text shown under it.
 */
public class Country {
    private String code;
    private String name;
    private int population;
    private String name2 = "";

    public Country(String code, String name, int population) {
        this.code = code;
        this.name = name;
        this.population = population;
    }

    public String getName() {
        return name;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }
}
