// Stand-in for com.tonicartos:superslim (not served here): hands on to RecyclerView's own
// GridLayoutManager. Rows of view type 1 (the adapters' headers) take a whole row; the column
// count follows GridSLM.LayoutParams.setNumColumns of the laid-out items.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class LayoutManager extends GridLayoutManager {
    private RecyclerView recyclerView;

    public LayoutManager(Context context) {
        super(context, 1);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
                return adapter != null && adapter.getItemViewType(position) == 1 ? getSpanCount() : 1;
            }
        });
    }

    public static class LayoutParams extends GridLayoutManager.LayoutParams {
        /**
         * Never read here; in SuperSLIM it sets whether a section's header sticks and where it
         * sits.
         */
        public int headerDisplay;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) source;
                setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
        }

        /**
         * Ignored: every section lays out on the one shared grid, not with the linear or grid
         * layout SuperSLIM picks by this id.
         */
        public void setSlm(int id) {
        }

        /**
         * Ignored, so items form no sections and headers never stick.
         */
        public void setFirstPosition(int position) {
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams lp = getChildAt(i).getLayoutParams();
            final int columns = lp instanceof GridSLM.LayoutParams ? ((GridSLM.LayoutParams) lp).numColumns : 0;
            if (columns > 0 && columns != getSpanCount() && recyclerView != null) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        setSpanCount(columns);
                    }
                });
                return;
            }
        }
    }
}
