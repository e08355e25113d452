/*
 * Lists drawables from one other installed package in a sectioned SuperSLIM RecyclerView, so an
 * icon can be picked from it. Rows are either empty headers (view type 1) or icons (view type 0).
 * Each icon's resource id is resolved against the package name given to the constructor, through a
 * package context created at bind time. The Context captured when a holder is created is stored
 * statically and reused when binding. Clicks reach the listener set with setListener, together
 * with the row position.
 */
package com.quinny898.app.customquicksettings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.List;

public class IconPickerAdapter extends RecyclerView.Adapter {

    /**
     * Base row type. sectionId is passed to setFirstPosition when binding, so it has to be the
     * adapter position where the row's section starts.
     */
    public static abstract class PickerListItem {
        public int sectionId;

        public PickerListItem(int id) {
            this.sectionId = id;
        }
    }

    public static class PackageIconRef {
        int resId;
        String packageName;

        public PackageIconRef(int resId, String packageName) {
            this.resId = resId;
            this.packageName = packageName;
        }

        public int getResId() {
            return resId;
        }
    }

    /**
     * A header's sectionId is always 0, so a header can only start the section at adapter position
     * 0.
     */
    public static class PickerHeaderItem extends PickerListItem {

        protected PickerHeaderItem() {
            super(0);
        }
    }

    /**
     * Icon row. Its sectionId must equal the position of the header that opens its section.
     */
    public static class PackageIconItem extends PickerListItem {

        PackageIconRef ref;

        public PackageIconItem(PackageIconRef ref, int id) {
            super(id);
            this.ref = ref;
        }

        public PackageIconRef getRef() {
            return ref;
        }
    }

    List<PickerListItem> items = new ArrayList<>();
    /**
     * Every icon drawable is loaded from this package's resources.
     */
    private final String packageName;
    private static Context context;
    /**
     * 0 gives a linear section; any other value gives a grid section sized from the screen width.
     */
    private int layoutMode = 0;

    public IconPickerAdapter(List<PickerListItem> items, String packageName) {
        this.packageName = packageName;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public PickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_header, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.icon_item_picker, viewGroup, false);
        }
        return new PickerViewHolder(view);
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder inflates view_header for 1 and icon_item_picker for 0.
        return (items.get(position) instanceof PickerHeaderItem) ? 1 : 0;
    }

    private OnPickerItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((PickerViewHolder) viewHolder, i);
    }

    public static interface OnPickerItemClickListener {
        public void onItemClick(int position, View v);
        public void onItemLongClick(int position, View v);
    }

    public void setListener(OnPickerItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up both the text and icon views in the inflated layout. Headers use only titleView,
     * and icons use only iconView.
     */
    public class PickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener  {
        TextView titleView;
        ImageView iconView;

        public PickerViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txt_header);
            iconView = (ImageView) itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // There is no null check, so setListener must be called before any click arrives.
            listener.onItemClick(getPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getPosition(), v);
            // Returning false leaves the long press unconsumed, so a plain click can still follow
            // on release.
            return false;
        }
    }

    /**
     * Does the binding for onBindViewHolder: it chooses the section params, fills the row from its
     * item, and records the section start.
     */
    public void bindViewHolder(PickerViewHolder holder, int i) {
        PickerListItem item = items.get(i);
        View view = holder.itemView;
        LayoutManager.LayoutParams lp;
        if (layoutMode == 0) {
            // This cast needs the view to carry SuperSLIM params already; the grid branch converts
            // them instead.
            lp = (LayoutManager.LayoutParams) view.getLayoutParams();
            lp.setSlm(LinearSLM.ID);
        } else {
            lp = GridSLM.LayoutParams.from(view.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            lp.width = LayoutManager.LayoutParams.WRAP_CONTENT;
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                    getDefaultDisplay();
            Point point = new Point();
            // The column count uses column_width_pack. For example, a 1080 px display with a 180
            // px pack column gives 6 columns, and the count never drops below 1.
            display.getSize(point);
            // Number of columns that fit into the screen width, at least one.
            int columns = (int) Math.max(1f, (point.x / context.getResources().getDimension(R.dimen.column_width_pack)));
            ((GridSLM.LayoutParams) lp).setNumColumns(columns);
            ((GridSLM.LayoutParams) lp).setColumnWidth(R.dimen.column_width);
            lp.headerDisplay = 16;
        }

        if (item instanceof PickerHeaderItem) {
            // Header rows carry no label, so their text is cleared.
            holder.titleView.setText("");
        } else {
            PackageIconItem iconItem = (PackageIconItem) item;
            try {
                DebugLog.log("CQS2", packageName);
                // Resource ids are only meaningful inside their owning package, so the drawable is
                // read through a context created for packageName.
                Drawable drawable = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY)
                        .getDrawable(iconItem.getRef().getResId());
                holder.iconView.setImageDrawable(drawable);
                // The drawable is also stored as the view's tag, where code holding the clicked
                // view can read it back.
                holder.iconView.setTag(drawable);
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        // SuperSLIM needs every row's section start, and setting the params back makes the grid
        // conversion apply.
        lp.setFirstPosition(item.sectionId);
        view.setLayoutParams(lp);
    }

}
