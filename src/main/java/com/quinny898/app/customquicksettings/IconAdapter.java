/*
 * Feeds a RecyclerView laid out by SuperSLIM's LayoutManager with a sectioned list of tiles.
 * Header rows show one upper-case letter, and icon rows show a drawable loaded through TileUtils.
 * getItemViewType splits rows into headers (1) and icons (0), and onCreateViewHolder inflates the
 * matching layout. bindViewHolder then fills the row and sets linear or grid section params,
 * depending on layoutMode. The Context captured in onCreateViewHolder is kept in a static field
 * and reused while binding, so binding relies on a holder having been created first.
 */
package com.quinny898.app.customquicksettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.List;

public class IconAdapter extends RecyclerView.Adapter {

    /**
     * Base of every row. sectionId is handed to SuperSLIM's setFirstPosition in bindViewHolder, so
     * it must be the adapter position where the row's section begins.
     */
    public static abstract class ListItem {
        public int sectionId;

        public ListItem(int id) {
            this.sectionId = id;
        }
    }

    public static class IconRef {
        int resId;

        public IconRef(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    /**
     * Section header row. Only the first letter of its label resource's entry name is displayed,
     * upper-cased; for example, an entry named "battery" shows "B".
     */
    public static class HeaderItem extends ListItem {

        private int labelResId;

        public HeaderItem(int labelResId, int id) {
            super(id);
            this.labelResId = labelResId;
        }

        public int getLabelResId() {
            return labelResId;
        }
    }

    public static class IconItem extends ListItem {

        IconRef ref;

        public IconItem(IconRef ref, int id) {
            super(id);
            this.ref = ref;
        }

        public IconRef getRef() {
            return ref;
        }
    }

    /**
     * The constructor stores the caller's list by reference, and the positions passed to the
     * listener index into it.
     */
    List<ListItem> items = new ArrayList<>();
    private static Context context;
    /**
     * 0 selects a linear section; any other value selects a grid section whose column count
     * follows the screen width.
     */
    private int layoutMode = 0;

    public IconAdapter(List<ListItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_header, viewGroup, false);
            // Header text colour comes from the boolean "light" in the "<package>_prefs"
            // preferences: black when set, white otherwise. bindViewHolder can still force black
            // through TileUtils.isLightPreview.
            SharedPreferences sharedPrefs = context.getSharedPreferences(context.getPackageName()
                    + "_prefs", Context.MODE_PRIVATE);
            if (sharedPrefs.getBoolean("light", false))
                ((TextView) view.findViewById(R.id.txt_header)).setTextColor(Color.BLACK);
            else
                ((TextView) view.findViewById(R.id.txt_header)).setTextColor(Color.WHITE);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.icon_item, viewGroup, false);
        }
        return new IconViewHolder(view);
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder picks the header layout for 1 and the icon layout for 0.
        return (items.get(position) instanceof HeaderItem) ? 1 : 0;
    }

    private OnItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((IconViewHolder) viewHolder, i);
    }

    public static interface OnItemClickListener {
        public void onItemClick(int position, View v);
        public void onItemLongClick(int position, View v);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up both the text and icon views in whichever layout was inflated. bindViewHolder reads
     * titleView only for header rows and iconView only for icon rows.
     */
    public class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener  {
        TextView titleView;
        ImageView iconView;

        public IconViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txt_header);
            iconView = (ImageView) itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is called without a null check, so setListener must run before the
            // first click.
            listener.onItemClick(getPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getPosition(), v);
            // Returning false leaves the long press unconsumed, so a normal click can still be
            // delivered when the finger lifts.
            return false;
        }
    }

    /**
     * Does the binding for onBindViewHolder: it builds the section params, fills the row from its
     * item, and ties the row to its section through sectionId.
     */
    public void bindViewHolder(IconViewHolder holder, int i) {
        ListItem item = items.get(i);
        View view = holder.itemView;
        LayoutManager.LayoutParams lp;
        if (layoutMode == 0) {
            // The linear branch casts, so the view must already carry SuperSLIM params; the grid
            // branch converts whatever params the view has.
            lp = (LayoutManager.LayoutParams) view.getLayoutParams();
            lp.setSlm(LinearSLM.ID);
        } else {
            lp = GridSLM.LayoutParams.from(view.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            lp.width = LayoutManager.LayoutParams.WRAP_CONTENT;
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                    getDefaultDisplay();
            // The display width in pixels drives the column count. For example, 1080 px over a 144
            // px column gives 7.5, which truncates to 7; a column wider than the screen still
            // yields 1.
            Point point = new Point();
            display.getSize(point);
            // Number of columns that fit into the screen width, at least one.
            int columns = (int) Math.max(1f, (point.x / context.getResources().getDimension(R.dimen.column_width)));
            ((GridSLM.LayoutParams) lp).setNumColumns(columns);
            ((GridSLM.LayoutParams) lp).setColumnWidth((int) context.getResources().getDimension(R.dimen.column_width));
            lp.headerDisplay = 16;
        }

        if (item instanceof HeaderItem) {
            HeaderItem headerItem = (HeaderItem) item;
            holder.titleView.setText
                    (context.getResources().getResourceEntryName(headerItem.getLabelResId()).substring(0, 1).toUpperCase());
            // Text and icon are only forced to black for the light preview; otherwise the colour
            // set at creation stays.
            if (TileUtils.isLightPreview(context))
                holder.titleView.setTextColor(Color.BLACK);
        } else {
            IconItem iconItem = (IconItem) item;
            holder.iconView.setImageDrawable(TileUtils.loadDrawable(context, iconItem.getRef().getResId()));
            if (TileUtils.isLightPreview(context))
                holder.iconView.setColorFilter(Color.BLACK);
        }
        // SuperSLIM needs each row's section start. The params are set back on the view so that
        // the grid conversion above takes effect.
        lp.setFirstPosition(item.sectionId);
        view.setLayoutParams(lp);
    }

}
