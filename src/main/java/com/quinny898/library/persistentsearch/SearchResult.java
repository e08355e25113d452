/*
 * Holds one search entry with a title, an optional icon and a view type; toString returns the
 * title, so the entry displays as its text.
 */
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

public class SearchResult {
    public String title;
    public Drawable icon;
    /**
     * Stays 0 unless the heading constructor sets it; the two other constructors leave it at 0.
     */
    public int viewType = 0;

    public SearchResult(String title, Drawable icon){
        this.title = title;
        this.icon = icon;
    }
    public SearchResult(int viewType, String heading){
        this.viewType = viewType;
        this.title = heading;
    }
    public SearchResult(String heading){
        this.title = heading;
    }
    @Override
    public String toString(){
        return title;
    }

}
