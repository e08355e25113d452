/*
 * Feeds a sectioned icon picker list: each row is either a section header or a picture, and the
 * adapter turns the row list into RecyclerView items laid out by the SuperSLIM layout manager.
 * getItemViewType picks the header or picture layout, onCreateViewHolder inflates it, and
 * onBindViewHolder chooses a linear or grid section layout from sectionManager, loads the
 * picture's drawable out of the current icon pack's package and links every item to its section's
 * first position. Clicks and long clicks on any item are forwarded, with the adapter position, to
 * the listener given through setOnItemClickListener, which is expected to be set before the first
 * touch.
 */
package com.quinny898.app.customquicksettings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class IconPackAdapter extends RecyclerView.Adapter<IconPackAdapter.IconPackViewHolder> {
    private MyClickListener myClickListener;
    /**
     * Static, so it is shared by every adapter instance; it is filled in onCreateViewHolder, which
     * runs for a holder before that holder is first bound and mContext is read.
     */
    private static Context mContext;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 0;
    private int mHeaderDisplay;
    private static final int LINEAR = 0;
    List<AdapterBaseRow> adapterBaseRows = new ArrayList<>();
    /**
     * LINEAR (0) selects a single-column section layout and any other value selects the grid
     * layout; a change only takes effect for items bound afterwards.
     */
    private int sectionManager = 0;
    /**
     * Package name of the icon pack whose resources every picture row is loaded from.
     */
    private final String currIconPack;


    public IconPackAdapter(List<AdapterBaseRow> adapterBaseRows, String currIconPack) {
        this.currIconPack = currIconPack;
        this.adapterBaseRows = adapterBaseRows;
    }

    public void setSectionManager(int sectionManager) {
        this.sectionManager = sectionManager;
    }

    @Override
    public IconPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        mContext = parent.getContext();
        if(viewType == VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_item_picker, parent, false);

        }
        return new IconPackViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Rows that are AdapterRowHeader map to the header layout; every other row is treated as a
        // picture and is cast to AdapterRowPicture in onBindViewHolder, so the list should hold
        // only these two row types.
        AdapterBaseRow row = adapterBaseRows.get(position);
        if (row instanceof AdapterRowHeader) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_CONTENT;
        }
    }

    @Override
    public void onBindViewHolder(IconPackViewHolder holder, int position) {
        AdapterBaseRow wrapper = adapterBaseRows.get(position);
        View itemView = holder.itemView;
        final LayoutManager.LayoutParams lp;

        if (sectionManager == LINEAR) {
            // Casting the existing params relies on the list being laid out by the SuperSLIM
            // LayoutManager, whose item params are LayoutManager.LayoutParams; the grid branch
            // converts them with from() instead.
            lp = (LayoutManager.LayoutParams) itemView.getLayoutParams();
            lp.setSlm(LinearSLM.ID);
        } else {
            lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            lp.width=ViewGroup.LayoutParams.WRAP_CONTENT;
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);
            int width = size.x;
            // Columns are as many as fit across the full display width, never fewer than one: a
            // 1080-pixel display with a 120-pixel column width gives 1080/120 = 9, while a column
            // width wider than the display gives 0, raised to 1. The division is done in floating
            // point and truncated by the cast.
            int column = (int) Math.max(1, width/mContext.getResources().getDimension(R.dimen.column_width_pack));
            ((GridSLM.LayoutParams) lp).setNumColumns(column);

            ((GridSLM.LayoutParams) lp).setColumnWidth((int) mContext.getResources().getDimension(R.dimen.column_width_pack));
            lp.headerDisplay = 0x10;
        }

        if (wrapper instanceof  AdapterRowHeader) {
            // Header rows show no text; the header's stored user value is not read here.
            holder.header.setText("");
        } else {

            AdapterRowPicture row = (AdapterRowPicture) wrapper;
            try {
                // The drawable comes from the package named by currIconPack, not from the
                // picture's own picturePkg; a missing package or resource is only logged, and the
                // image view is left unchanged.
                Log.d("CQS2", currIconPack);
                Context c = mContext.createPackageContext(currIconPack, Context.CONTEXT_IGNORE_SECURITY);
                Drawable d = c.getDrawable(row.getImage().getPictureResource());
                holder.image.setImageDrawable(d);
                holder.image.setTag(d);

            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e){
                e.printStackTrace();
            }
        }

        // Passes the adapter position of the row's section start to the layout manager so it can
        // group the section; every row, header included, gets this value.
        lp.setFirstPosition(wrapper.sectionFirstPosition);

        itemView.setLayoutParams(lp);
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    @Override
    public int getItemCount() {
        return adapterBaseRows.size();
    }

    public class IconPackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        ImageView image;
        TextView header;

        public IconPackViewHolder(View itemView) {
            super(itemView);

                header = (TextView) itemView.findViewById(R.id.txt_header);
                image = (ImageView) itemView.findViewById(R.id.image);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

            }


            @Override
            public void onClick(View v) {
                myClickListener.onItemClick(getPosition(), v);
            }

            @Override
            public boolean onLongClick(View v) {
                myClickListener.onItemLongClick(getPosition(), v);
                return false;
            }
        }


        public interface MyClickListener {
            void onItemClick(int position, View v);

            void onItemLongClick(int position, View v);
        }

        /**
         * sectionFirstPosition is handed to the layout manager in onBindViewHolder as the first
         * position of the section this row belongs to.
         */
        public abstract static class AdapterBaseRow {
            public int sectionFirstPosition;

            public AdapterBaseRow(int sectionFirstPosition) {
                this.sectionFirstPosition = sectionFirstPosition;
            }
        }

        public static class AdapterRowHeader extends AdapterBaseRow {
            private Integer user;

            public AdapterRowHeader(Integer user, int sectionFirstPosition) {
                super(sectionFirstPosition);
                this.user = user;
            }

            public Integer getUser() {
                return user;
            }

            public void setUser(Integer user) {
                this.user = user;
            }
        }
        /**
         * pictureResource is a resource id that onBindViewHolder resolves against the icon pack's
         * package context.
         */
        public static class Picture {
            int pictureResource;
            String picturePkg;

            public Picture(int pictureResource, String picturePkg) {
                this.pictureResource = pictureResource;
                this.picturePkg = picturePkg;
            }
            public int getPictureResource() {
                return this.pictureResource;
            }

            public String getPicturePkg() {
                return this.picturePkg;
            }

            public void setPictureResource(int pictureResource) {
                this.pictureResource = pictureResource;
            }
        }
        public static class AdapterRowPicture extends AdapterBaseRow {
            Picture image;

            public AdapterRowPicture(Picture image, int sectionFirstPosition) {
                super(sectionFirstPosition);
                this.image = image;
            }

            public Picture getImage() {
                return image;
            }

            public void setImage(Picture image) {
                this.image = image;
            }
        }
    }
