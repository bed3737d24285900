/*
 * Collects a table name, an AND-joined selection with its positional arguments, and an optional
 * limit, then passes them to SQLiteDatabase query, delete or update. Clauses only accumulate, so
 * one builder serves one operation.
 */
package com.mivavo.apteka.aptekarualpha.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds one table's selection for LocalData. Each where() is ANDed to the ones before it, and
 * its arguments follow theirs; an empty selection adds nothing.
 */
class SelectionBuilder {
    private String table;
    private String limit;
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> selectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * where("type_cache = ?", "a") followed by where("parent = ?", "b") gives "(type_cache = ?)
     * AND (parent = ?)" with arguments {"a", "b"}. The parentheses keep an OR inside one clause
     * from binding across the AND.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // Arguments passed with an empty or null selection are dropped along with it.
        if (TextUtils.isEmpty(selection))
            return this;
        if (this.selection.length() > 0)
            this.selection.append(" AND ");
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null)
            Collections.addAll(this.selectionArgs, selectionArgs);
        return this;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    /**
     * The table must be set first; a null limit means no limit.
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        return db.query(table, projection, getSelection(), getSelectionArgs(), null, null, sortOrder, limit);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        // Null means no filter, so delete and update then apply to every row of the table.
        return selection.length() == 0 ? null : selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }
}
