/*
 * Shows a tree of HItem nodes as a flat list. generateList walks the roots depth first, adding a
 * Pair of node and depth for each, and descends into the children only of nodes held in
 * openHItems. clickOnItem toggles a row's node in that set and rebuilds the flat list, and getView
 * indents each row by its depth. Rows read picture and price through HListHItem, so the nodes
 * shown are expected to be of that class.
 */
package com.mivavo.apteka.aptekarualpha.common.Hierarchy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavo.apteka.aptekarualpha.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class HListAdapter extends BaseAdapter {
    public static int STYLE_0 = 0;
    public static int STYLE_1 = 1;
    public static int STYLE_2 = 2;
    public static int STYLE_3 = 3;
    /**
     * Flat rows rebuilt from originalHItems and openHItems on every generateHierarchy; the
     * positions passed to getView and clickOnItem index into this list.
     */
    private ArrayList<Pair> hierarchyArray;
    private ArrayList<HItem> originalHItems;
    /**
     * Nodes whose children are shown. Membership is tested with contains, so for HListHItem, which
     * keeps Object equality, it is by identity; the set survives setItems, so a node kept in the
     * new list stays open.
     */
    private LinkedList<HItem> openHItems;
    private LayoutInflater mLayoutInflater;
    /**
     * Read only when a row view is inflated; a recycled view keeps the layout it was made with.
     */
    private int style = STYLE_0;
    // конструктор
    public HListAdapter(Context ctx) {
        mLayoutInflater = LayoutInflater.from(ctx);
        originalHItems = new ArrayList<HItem>();
        hierarchyArray = new ArrayList<Pair>();
        openHItems = new LinkedList<HItem>();
        generateHierarchy();
    }

    public void setStyle(int newStyle){
        style = newStyle;
    }

    public ArrayList<HItem> getArrayListHItem(){
        return originalHItems;
    }

    public void setItems(ArrayList<HItem> HItems) {
        originalHItems = HItems;
        generateHierarchy();
        notifyDataSetChanged();
    }
    // кол-во элементов
    @Override
    public int getCount() {
        return hierarchyArray.size();
    }

    @Override
    public Object getItem(int position) {
        return hierarchyArray.get(position);
    }

    // Здесь можно заказать любой идентификатор для строки
    @Override
    public long getItemId(int position) {
        return 0;
    }

    // пункт списка
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // используем созданные, но не используемые view
        if(view == null) {
            if(style==STYLE_0) {
                view = mLayoutInflater.inflate(R.layout.item_hierarchy_row0, null);
            } else if (style==STYLE_1) {
                view = mLayoutInflater.inflate(R.layout.item_hierarchy_row1, null);
            } else if (style==STYLE_2) {
                view = mLayoutInflater.inflate(R.layout.item_hierarchy_row2, null);
            } else if (style==STYLE_3) {
                view = mLayoutInflater.inflate(R.layout.item_hierarchy_row3, null);
            } else {
                view = mLayoutInflater.inflate(R.layout.item_hierarchy_row0, null);
            }
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        Pair p = hierarchyArray.get(position);
        title.setText(p.HItem.getTitle());
        // Indent of 15 px per level: a level 2 child starts 30 px in.
        title.setPadding(p.level*15, 0, 0, 0);
        Drawable picture = ((HListHItem) p.HItem).getPicture();
        if(picture!=null){
            ImageView image = (ImageView) view.findViewById(R.id.imageView);
            if(image!=null) {
                image.setImageDrawable(picture);
            }
        }
        TextView price = (TextView) view.findViewById(R.id.textView);
        if(price!=null) {
            price.setText(((HListHItem) p.HItem).getPrice());
        }
        return view;
    }

    public void generateHierarchy() {
        hierarchyArray.clear();
        generateList(originalHItems, 0);
    }

    /**
     * Example: roots A (open, children B and C) and D give rows A/0, B/1, C/1, D/0; the children
     * of a closed node are skipped even if that child is itself open.
     */
    private void generateList(ArrayList<HItem> HItems, int level) {
        for(HItem i : HItems) {
            hierarchyArray.add(new Pair(i, level));
            if(openHItems.contains(i)) {
                generateList(i.getChilds(), level+1);
            }
        }
    }

    public void clickOnItem(int position) {
        HItem i = hierarchyArray.get(position).HItem;
        if(!closeItem(i)) {
            openHItems.add(i);
        }
        generateHierarchy();
        notifyDataSetChanged();
    }

    /**
     * Returns whether i was open; closing also closes all its descendants, so reopening A later
     * shows B collapsed even if B was open before.
     */
    private boolean closeItem(HItem i) {
        if(openHItems.remove(i)) {
            for(HItem child : i.getChilds()){
                closeItem(child);
            }
            return true;
        }
        return false;
    }


}
