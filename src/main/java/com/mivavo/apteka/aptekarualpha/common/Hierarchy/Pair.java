package com.mivavo.apteka.aptekarualpha.common.Hierarchy;

/**
 * Этот класс нужен для фиксации уровня иерархии для объекта типа HItem
 * При отображении в listView, используем только одномерный массив
 * В нем дополнительно фиксируем уровень иерархии.
 */
public class Pair {
    /**
     * Depth from the top list, 0 for roots; HListAdapter indents by level*15.
     */
    int level;
    HItem HItem;

    Pair(HItem HItem, int level) {
        this.HItem = HItem;
        this.level = level;
    }

    public HItem getHItem() {
        return HItem;
    }
}
