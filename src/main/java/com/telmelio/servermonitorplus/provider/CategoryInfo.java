/*
 * Holds one category's id and name, filled from a cursor row by fixed column indexes, or left
 * empty by the no-argument constructor and named through the setter.
 */
package com.telmelio.servermonitorplus.provider;

import android.database.Cursor;

import com.telmelio.servermonitorplus.provider.DataBaseAdapter.CategoryColumns;

/**
 * Holder for one category row.
 */
public class CategoryInfo {

    private int id;
    private String category_name;

    public CategoryInfo() {
    }

    // columns: id, category name
    public CategoryInfo(Cursor cursor) {
        // The cursor must already sit on a row whose column order matches CategoryColumns' index
        // constants.
        this.id = cursor.getInt(CategoryColumns._ID_INDEX);
        this.category_name = cursor.getString(CategoryColumns.CATEGORY_NAME_INDEX);
    }

    public int getId() {
        return id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }
}
