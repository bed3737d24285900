/*
 * Tree node carrying the data that list rows and the map read: id, title, price, picture, town,
 * minimum sum and raw JSON details. The setters for title and id return the node itself so calls
 * can be chained.
 */
package com.mivavo.apteka.aptekarualpha.common.Hierarchy;

import android.graphics.drawable.Drawable;

import com.mivavo.apteka.aptekarualpha.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class HListHItem implements HItem {
    private String id;
    private String title;
    /**
     * MinSum starts as an empty string while price and picture start as null; the adapter skips a
     * null picture and leaves the image view as it is.
     */
    private String MinSum = "";
    private ArrayList<HItem> childs;
    private String town;
    private JSONObject detailsProduct;
    private String price = null;
    private Drawable picture = null;   // drawable

    public JSONObject getDetailsProduct() {
        return detailsProduct;
    }

    public void setDetailsProduct(JSONObject detailsProduct) {
        this.detailsProduct = detailsProduct;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    // признак последнего пункта не имеющего потомков
    boolean isProduct=false;

    public void setProduct(boolean product) {
        isProduct = product;
    }

    public boolean getProduct(){
        return isProduct;
    }

    public Drawable getPicture() {
        return picture;
    }

    public void setPicture(Drawable picture) {
        this.picture = picture;
    }

    public HListHItem() {
        childs = new ArrayList<HItem>();
    }
    // установка названия
    public HListHItem setTitle(String title) {
        this.title = title;
        return this;
    }
    public HListHItem setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String getTitle() { return title; }

    @Override
    public ArrayList<HItem> getChilds() {
        return childs;
    }

    @Override
    public int getIconResource() {
        // The icon follows the child list alone: any child gives the folder, none gives the file.
        return childs.size() > 0 ? R.drawable.folder : R.drawable.file;
    }

    public void addChild(HItem HItem) { childs.add(HItem); }

    @Override
    public String getId() { return id; }

    @Override
    public boolean isProduct() { return isProduct; }

    public String getMinSum() {
        return MinSum;
    }

    public void setMinSum(String minSum) {
        MinSum = minSum;
    }
}
