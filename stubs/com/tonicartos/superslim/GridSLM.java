// Stand-in for com.tonicartos:superslim (not served here): the grid section's id and layout
// parameters (column count), read by LayoutManager.
package com.tonicartos.superslim;

import android.view.ViewGroup;

public class GridSLM {
    public static final int ID = 2;

    public static class LayoutParams extends LayoutManager.LayoutParams {
        int numColumns;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source instanceof LayoutParams) {
                return (LayoutParams) source;
            }
            return new LayoutParams(source);
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        public void setColumnWidth(int columnWidth) {
        }
    }
}
