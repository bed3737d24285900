/*
 * Tree node that HListAdapter flattens into rows, walking getChilds for each opened node.
 */
package com.mivavo.apteka.aptekarualpha.common.Hierarchy;

import java.util.ArrayList;

public interface HItem {
    public boolean isProduct();
    public String getTitle();
    public int getIconResource();
    public ArrayList<HItem> getChilds();
    public String getId();
}
