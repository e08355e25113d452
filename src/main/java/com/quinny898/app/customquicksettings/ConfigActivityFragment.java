/*
 * Shows the stored quick settings tiles in a list and keeps the sysui_qs_tiles secure setting in
 * step with edits made there. The adapter works on the very list object held in the tiles field,
 * so changes made through either are seen by both, and positions from row clicks index that field
 * directly. Taps open NewTileActivity to edit a tile. Long presses (from M on) and swipes delete.
 * Drags reorder below M, where a drop or swipe rewrites all records and the setting through
 * updateTiles. Setting writes go through a root shell, and each custom tile is then published
 * again with a broadcast built by BroadcastTileIntentBuilder.
 */
package com.quinny898.app.customquicksettings;

import android.app.ActivityOptions;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.chainfire.libsuperuser.Shell;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigActivityFragment extends Fragment {
    /**
     * Tiles shown in the list; the adapter is built on this same object, so its removeAll and
     * addAll refill this field too.
     */
    private List<Tile> tiles;

    /**
     * Adapter position of the row picked up for a drag, set in onSelectedChanged and reset to 0 in
     * clearView; onDrop only logs it.
     */
    private int mFrom;

    /**
     * One less than the last drag target position, set in onMove; for example a drop onto position
     * 3 gives 2. It is only logged.
     */
    private int mTo;

    /**
     * Root view inflated in onCreateView; the adapter and deleteTile look up the placeholder in
     * it, so those calls need onCreateView to have run.
     */
    private View view;

    protected MyRecyclerViewAdapter adapter;

    /**
     * Comma-separated tile specs that getSortedTiles falls back on when the setting reads back as
     * the text "null".
     */
    String defTiles = "wifi,bt,inversion,dnd,cell,airplane,rotation,flashlight,location,cast,hotspot";

    /**
     * Row callbacks, passed the row's position; onItemLongClick can only fire from M on, since
     * only then is a long-click listener set.
     */
    public interface MyClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    /**
     * Binds Tile records to row views and shows or hides the placeholder view depending on whether
     * the list is empty.
     */
    public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.DataObjectHolder> {
        private List<Tile> mDataset;

        public List<Tile> getItems() {
            return mDataset;
        }

        /**
         * Shows the placeholder when the list is empty and hides it otherwise; it reads view, so
         * it must run after onCreateView.
         */
        public void checkEmpty() {
            if (mDataset.size() == 0)
                view.findViewById(R.id.placeholder).setVisibility(View.VISIBLE);
            else view.findViewById(R.id.placeholder).setVisibility(View.GONE);
        }

        private MyClickListener myClickListener;

        public void setOnItemClickListener(MyClickListener myClickListener) {
            this.myClickListener = myClickListener;
        }

        /**
         * Holder for one row that forwards taps and long presses to the adapter's listener, so the
         * listener must be set before any row is touched.
         */
        public class DataObjectHolder extends RecyclerView.ViewHolder implements View
                .OnClickListener, View.OnLongClickListener {
            TextView title;
            TextView subtitle;
            ImageView icon;

            public DataObjectHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                subtitle = (TextView) itemView.findViewById(R.id.subtitle);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                itemView.setOnClickListener(this);
                // Long press is wired only from M on, so below M the only way to delete a row is
                // to swipe it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.setOnLongClickListener(this);
                }
                View circle = itemView.findViewById(R.id.view);
                // The circle's background follows the boolean "light" in the preferences file
                // named after the package plus "_prefs": white when true, the plain circle when
                // false or unset.
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        getActivity().getPackageName() + "_prefs", Context.MODE_PRIVATE);
                if (prefs.getBoolean("light", false))
                    circle.setBackground(getActivity().getDrawable(R.drawable.circle_white));
                else
                    circle.setBackground(getActivity().getDrawable(R.drawable.circle));
            }

            @Override
            public void onClick(View v) {
                // The position indexes the shared tiles list in the listener.
                myClickListener.onItemClick(getPosition(), v);
            }

            @Override
            public boolean onLongClick(View v) {
                myClickListener.onItemLongClick(getPosition(), v);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        }

        public MyRecyclerViewAdapter(List<Tile> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row, parent, false);

            DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
            return dataObjectHolder;
        }

        @Override
        public void onBindViewHolder(DataObjectHolder holder, int position) {
            // The whole body is guarded; any exception leaves the holder showing whatever it held
            // before, such as a recycled row's old title or icon.
            try {
                String description;
                // Subtitle by type string: "1", "2" and "3" add the launch prefix, "0" uses the
                // do-nothing text, "4" and "5" add the toggle prefix, "-1" (system tiles) uses the
                // non-editable text, and any other type shows the bare description.
                if (mDataset.get(position).getType().equals("1")
                        || mDataset.get(position).getType().equals("2")
                        || mDataset.get(position).getType().equals("3")) {
                    description = getActivity().getString(R.string.launch) + " "
                            + mDataset.get(position).getDescription();
                } else if (mDataset.get(position).getType().equals("0")) {
                    description = getActivity().getString(R.string.do_nothing);
                } else if (mDataset.get(position).getType().equals("5")
                        || mDataset.get(position).getType().equals("4")) {
                    // Type "5" with extras "8" shows the bare description, with no toggle prefix.
                    if (mDataset.get(position).getType().equals("5")
                            && mDataset.get(position).getExtras().equals("8")) {
                        description = mDataset.get(position).getDescription();
                    } else {
                        description = getActivity().getString(R.string.toggle) + " "
                                + mDataset.get(position).getDescription();
                    }
                } else if (mDataset.get(position).getType().equals("-1")) {
                    description = getString(R.string.non_editable);
                } else {
                    description = mDataset.get(position).getDescription();
                }
                holder.title.setText(mDataset.get(position).getTitle());
                holder.subtitle.setText(description);
                // The icon string is tried in turn as a drawable name in this package, an
                // installed package name, a numeric resource id and finally Base64 image data. For
                // example "wifi" resolves by name, while text that names no package and is no
                // number reaches the Base64 branch.
                try {
                    int id = getResources().getIdentifier(mDataset.get(position).getIcon(),
                            "drawable", getActivity().getPackageName());
                    // getIdentifier returns 0 when no drawable has that name.
                    if (id == 0) {
                        if (isPackageInstalled(mDataset.get(position).getIcon(), getActivity())) {
                            holder.icon.setImageDrawable(
                                    getActivity().getPackageManager()
                                            .getApplicationIcon(mDataset.get(position).getIcon()));
                        } else {
                            // parseInt throws NumberFormatException for non-numeric text, which
                            // moves control to the Base64 branch below.
                            int iconId = Integer.parseInt(mDataset.get(position).getIcon());
                            Drawable d = Tile.getVectorDrawable(getActivity(), iconId, true);
                            holder.icon.setImageDrawable(d);
                        }
                    } else {
                        Drawable d = Tile.getVectorDrawable(getActivity(), id, true);
                        holder.icon.setImageDrawable(d);
                    }
                } catch (NumberFormatException e) {
                    // Base64.decode throws IllegalArgumentException on bad input, which the outer
                    // catch absorbs; bytes that are no image give a null bitmap, which clears the
                    // icon.
                    byte[] bytes = Base64.decode(mDataset.get(position).getIcon(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    holder.icon.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        /**
         * Appends to the end of the list but reports the insertion at index, so the view only
         * matches when index equals the size before the call.
         */
        public void addItem(Tile dataObj, int index) {
            mDataset.add(dataObj);
            notifyItemInserted(index);
        }

        /**
         * True unless the package manager throws NameNotFoundException for the name.
         */
        private boolean isPackageInstalled(String packagename, Context context) {
            PackageManager packageManager = context.getPackageManager();
            boolean installed = true;
            try {
                packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            return installed;
        }

        /**
         * index must lie from 0 to size minus 1, or List.remove throws IndexOutOfBoundsException.
         */
        public void deleteItem(int index) {
            mDataset.remove(index);
            notifyItemRemoved(index);
        }

        /**
         * Appends the records and redraws every row; the placeholder step repeats checkEmpty.
         * Because mDataset is also the fragment's tiles field, this refills that field too.
         */
        public void addAll(List<Tile> tiles) {
            Log.d("CQS", String.valueOf(tiles.size()));
            mDataset.addAll(tiles);
            Log.d("CQS", String.valueOf(mDataset.size()));
            notifyDataSetChanged();
            if (mDataset.size() == 0)
                view.findViewById(R.id.placeholder).setVisibility(View.VISIBLE);
            else view.findViewById(R.id.placeholder).setVisibility(View.GONE);
        }

        /**
         * Empties the shared list, which is also the fragment's tiles field.
         */
        public void removeAll() {
            mDataset.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_config, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // Every stored Tile record; this list becomes both the tiles field and the adapter's data.
        tiles = Tile.listAll(Tile.class);

        adapter = new MyRecyclerViewAdapter(tiles);

        // Below M with no stored records, getSortedTiles appends a system tile for each known spec
        // in the current setting to this same list and saves it, seeding the list. Its return
        // value, the custom tiles in setting order, is not used here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && tiles.size() == 0) {
            List<Tile> currentTiles = tiles;
            getSortedTiles(currentTiles, true);
        }

        adapter.checkEmpty();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter.setOnItemClickListener(new MyClickListener() {
            @Override
            public void onItemClick(final int position, View v) {
                // System tiles (type "-1") cannot be edited and only show a Snackbar.
                if (!tiles.get(position).getType().equals("-1")) {
                    Intent i = new Intent(getActivity(), NewTileActivity.class);
                    i.putExtra("id", tiles.get(position).getTileId());
                    i.putExtra("edit", true);
                    // The root and pro flags are read from the host activity, and the cast
                    // requires that host to be MainActivity.
                    i.putExtra("root", ((MainActivity) getActivity()).rooted);

                    View imageView = v.findViewById(R.id.icon);
                    View textView = v.findViewById(R.id.title);
                    View circle = v.findViewById(R.id.view);

                    // Pairs the row's icon, title and circle views with the transition names
                    // "icon", "title" and "circle" for the shared-element animation.
                    Pair<View, String> p1 = Pair.create(imageView, "icon");
                    Pair<View, String> p2 = Pair.create(textView, "title");
                    Pair<View, String> p3 = Pair.create(circle, "circle");

                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(getActivity(), p1, p2, p3);
                    i.putExtra("pro", ((MainActivity) getActivity()).isPro);
                    // Request code 1, the same one newTile uses.
                    getActivity().startActivityForResult(i, 1, options.toBundle());
                } else {
                    Snackbar.make(v, getString(R.string.non_editable_s), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onItemLongClick(final int position, View v) {
                // One-item dialog; picking delete removes the tile by its id through deleteTile.
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                dialog.items(getString(R.string.delete));
                dialog.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        deleteTile(tiles.get(position).getTileId());
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);

        mFrom = 0;

        ItemTouchHelper.Callback ithCallback = new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Swaps the two rows in the shared list. The positions are read again after the
                // swap but before notifyItemMoved, so they are still the old ones.
                Collections.swap(tiles, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                mTo = target.getAdapterPosition() - 1;
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Records the start position when a drag or swipe begins; the idle call, sent when
                // the gesture ends, is skipped.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    mFrom = viewHolder.getAdapterPosition();
                    Log.d("QSD", String.valueOf(mFrom));
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Below M the row leaves the shared list, and the whole list is saved and written
                // to the setting. From M on deleteTile removes it, directly with root or through
                // DeleteTileActivity without.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    tiles.remove(viewHolder.getAdapterPosition());
                    adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                    updateTiles(tiles);
                } else {
                    deleteTile(tiles.get(viewHolder.getAdapterPosition()).getTileId());
                }
                // Shows the placeholder once the last row is gone.
                adapter.checkEmpty();
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Dragging is enabled only below M; swiping toward either side is allowed on every
                // version.
                int dragFlags = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                            | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // clearView runs after both drops and swipes. Below M a swipe also saves the current
                // list. From M on the list holds only custom tiles, so saving it would drop the
                // system tiles from the setting; deleteTile does the removal. mTo is only logged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    onDrop(mFrom, mTo);
                mFrom = 0;
            }
        };
        ItemTouchHelper ith = new ItemTouchHelper(ithCallback);
        ith.attachToRecyclerView(recyclerView);
        return view;
    }

    /**
     * Saves the adapter's list in its current order; from and to are only logged.
     */
    private void onDrop(int from, int to) {
        Log.d("QSD", "F: " + from + " T: " + to);
        updateTiles(adapter.getItems());
    }

    /**
     * Publishes one custom tile with its label, its icon, and click and long-click broadcasts
     * carrying the tile's type and extras.
     */
    public void sendBroadcast(Tile tile) {
        Intent clickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
        clickIntent.putExtra("extra", tile.getExtras());
        clickIntent.putExtra("type", tile.getType());

        // Both intents use the same CLICK action and differ only in extras: the long-click one
        // carries the _long type and extras.
        Intent longClickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
        longClickIntent.putExtra("extra", tile.getExtras_long());
        longClickIntent.putExtra("type", tile.getType_long());

        // The tile's tag is "CUSTOMTILE" plus the id, the same text updateTiles and removeTile
        // wrap in intent(...) in the setting; id 4 gives CUSTOMTILE4 and intent(CUSTOMTILE4).
        BroadcastTileIntentBuilder builder = new BroadcastTileIntentBuilder(getActivity(),
                "CUSTOMTILE" + String.valueOf(tile.getTileId()), String.valueOf(tile.getTileId()))
                .setVisible(true)
                .setLabel(tile.getTitle());
        // Same order as onBindViewHolder: drawable name, installed package (icon rendered to PNG,
        // which ignores the quality of 100 as it is lossless), numeric resource id, then Base64
        // bytes.
        try {
            int id = getResources().getIdentifier(tile.getIcon(),
                    "drawable", getActivity().getPackageName());
            if (id == 0) {
                if (isPackageInstalled(tile.getIcon(), getActivity())) {
                    try {
                        Bitmap b = BootCompletedReceiver.drawableToBitmap(
                                getActivity().getPackageManager().getApplicationIcon(tile.getIcon())
                        );
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] by = baos.toByteArray();
                        builder.setIconByteArray(by);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    id = Integer.parseInt(tile.getIcon());
                    builder.setIconResource(id);
                }
            } else {
                builder.setIconResource(id);
            }
        } catch (NumberFormatException e) {
            // If the text is not valid Base64, it is tried once more as a package name; if that
            // also fails, the tile is sent without an icon set here.
            try {
                builder.setIconByteArray(Base64.decode(tile.getIcon(), Base64.DEFAULT));
            } catch (IllegalArgumentException notBase64) {
                try {
                    Bitmap b = BootCompletedReceiver.drawableToBitmap(
                            getActivity().getPackageManager().getApplicationIcon(tile.getIcon())
                    );
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] by = baos.toByteArray();
                    builder.setIconByteArray(by);
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
        getActivity().sendBroadcast(builder
                .setOnClickBroadcast(clickIntent)
                .setOnLongClickBroadcast(longClickIntent)
                .build());
    }

    /**
     * Same check as the adapter's: true unless NameNotFoundException is thrown.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = true;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Rewrites the stored records and the setting from the given list, in its order, then
     * publishes the custom tiles again.
     */
    private void updateTiles(List<Tile> tiles) {
        // Every record is dropped first and each tile saved again as a new copy whose last two
        // fields are "false", so the stored set matches the list.
        Tile.deleteAll(Tile.class);
        ArrayList<String> tileList = new ArrayList<String>();
        // Custom tiles become intent(CUSTOMTILE3)-style entries; system tiles contribute their
        // extras, which holds the spec such as "wifi" (see getDefaultTile).
        for (int x = 0; x < tiles.size(); x++) {
            if (!tiles.get(x).getType().equals("-1")) {
                tileList.add("intent(CUSTOMTILE" + String.valueOf(tiles.get(x).getTileId() + ")"));
            } else {
                tileList.add(tiles.get(x).getExtras());
            }
            Log.d("QSD", "saving " + tiles.get(x).getTitle());
            Tile tile = tiles.get(x);
            Tile copy = new Tile(tile.getTitle(), tile.getTileId(), tile.getIcon(), tile.getType(), tile.getExtras(), tile.getType_long(), tile.getExtras_long(), tile.getDescription(), "false", "false");
            copy.save();
        }
        // Arrays.toString gives "[wifi, intent(CUSTOMTILE3)]"; stripping brackets and spaces
        // leaves "wifi,intent(CUSTOMTILE3)". Any space inside an entry is stripped as well.
        String newTiles = Arrays.toString(tileList.toArray())
                .replace("[", "")
                .replace("]", "")
                .replace(" ", "");
        // Through a root shell the setting is first set to the single tile "wifi" and then to the
        // full list, quoted for the shell.
        Shell.SU.run("settings put secure sysui_qs_tiles wifi");
        Shell.SU.run("settings put secure sysui_qs_tiles \"" + newTiles + "\"");
        // Each custom tile is published again once the setting is written, since the setting holds
        // only their names while label and icon come from these broadcasts.
        for (int x = 0; x < tiles.size(); x++) {
            if (!tiles.get(x).getType().equals("-1")) {
                sendBroadcast(tiles.get(x));
            }
        }
    }

    /**
     * Deletes one tile by id. With root it strips the setting entry, deletes every stored record
     * with that id along with the row at the same index, and updates the placeholder; without root
     * it starts DeleteTileActivity with the id.
     */
    private void deleteTile(final int tileId) {
        if (((MainActivity) getActivity()).rooted) {
            Settings.Secure.getString(getActivity().getContentResolver(), "sysui_qs_tiles");
            try {
                removeTile(tileId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            List<Tile> tiles = Tile.listAll(Tile.class);
            for (int x = 0; x < tiles.size(); x++) {
                // x is the record's index in listAll and is used as the adapter row, so the
                // adapter's list must be in listAll order, as refreshTiles and onResume leave it.
                if (tiles.get(x).getTileId() == tileId) {
                    tiles.get(x).delete();
                    adapter.deleteItem(x);
                }
            }
            if (adapter.getItemCount() == 0) {
                view.findViewById(R.id.placeholder).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.placeholder).setVisibility(View.GONE);
            }
        } else {
            startActivity(new Intent(getActivity(), DeleteTileActivity.class).putExtra("id", tileId));
        }
    }

    /**
     * Tries a direct Settings.Secure write, which needs permission to write secure settings; a
     * SecurityException leads to the root path. rootRemoveTile runs after any non-null read
     * whether or not the direct write took, and the method always returns true when it returns.
     */
    private boolean removeTile(int tileId) throws IOException {
        try {
            String tiles = Settings.Secure
                    .getString(getActivity().getContentResolver(),
                            "sysui_qs_tiles");
            // The setting may be absent or read as the text "null"; then nothing is removed.
            if (tiles != null && !tiles.equals("null") && !tiles.startsWith("null")) {
                // Only an entry preceded by a comma is removed: "wifi,intent(CUSTOMTILE3),bt" with
                // id 3 becomes "wifi,bt", while an entry at the very start stays.
                String requiredValue = tiles
                        .replace(",intent(CUSTOMTILE" + String.valueOf(tileId) + ")", "");
                Settings.Secure.putString(getActivity().getContentResolver(),
                        "sysui_qs_tiles", tiles
                                .replace(",intent(CUSTOMTILE" + String.valueOf(tileId) + ")", "")
                );
                String value = Settings.Secure.getString(getActivity().getContentResolver(),
                        "sysui_qs_tiles");
                Log.d("CQS3", value + " vs " +requiredValue);
                if (!value.equals(requiredValue)) {
                    rootRemoveTile(tileId);
                } else {
                    rootRemoveTile(tileId);
                }
            }
        } catch (SecurityException e) {
            rootRemoveTile(tileId);
        }

        return true;
    }

    /**
     * Reads the setting through root, writes it back without the entry, reads it again, and if the
     * result differs from the expected value writes once more through a raw su process ending with
     * an exit line.
     */
    private void rootRemoveTile(int tileId) {
        // get(0) is the first output line of the command.
        String tiles = Shell.SU.run("settings get secure sysui_qs_tiles").get(0);
        String requiredValue = tiles
                .replace(",intent(CUSTOMTILE" + String.valueOf(tileId) + ")", "");
        Log.d("CQS3", Shell.SU.run("settings put secure sysui_qs_tiles \"" + tiles
                .replace(",intent(CUSTOMTILE" + String.valueOf(tileId) + ")", "") + "\"")
                .toString());
        String after = Shell.SU.run("settings get secure sysui_qs_tiles").get(0);
        // For example, if the value read back still contains ",intent(CUSTOMTILE3)", the second
        // write is sent.
        if (!requiredValue.equals(after)) {
            try {
                Process p = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(p.getOutputStream());
                os.writeBytes("settings put secure sysui_qs_tiles \"" + tiles
                .replace(",intent(CUSTOMTILE" + String.valueOf(tileId) + ")", "") +
                        "\"\n");
                os.writeBytes("exit\n");
                os.flush();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Reloads the records into the shared list; does nothing before onCreateView has set the
     * adapter.
     */
    public void refreshTiles() {
        if (adapter != null) {
            List<Tile> tiles = Tile.listAll(Tile.class);
            adapter.removeAll();
            adapter.addAll(tiles);
        }
    }

    /**
     * Same reload on every resume, so records changed while the fragment was away show up on
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            List<Tile> tiles = Tile.listAll(Tile.class);
            adapter.removeAll();
            adapter.addAll(tiles);
        }
    }

    public void activatePro() {
    }

    /**
     * Reads the setting through root and walks its entries in order. Custom entries found in
     * original go into the returned list; entries naming a known system spec get a new Tile
     * appended to the tiles field, not to the returned list, and saved when save is true; unknown
     * entries are skipped.
     */
    public List<Tile> getSortedTiles(List<Tile> original, boolean save) {
        String tiles = Shell.SU.run("settings get secure sysui_qs_tiles").get(0);
        if (tiles.equals("null")) tiles = defTiles;
        List<Tile> sortedTiles = new ArrayList<Tile>();
        Map<String, Tile> tileIds = new HashMap<String, Tile>();
        for (int x = 0; x < original.size(); x++) {
            tileIds.put("intent(CUSTOMTILE" + String.valueOf(original.get(x).getTileId() + ")"), original.get(x));
        }
        // Example: "wifi,intent(CUSTOMTILE2),foo" with tile 2 in original returns [tile 2],
        // appends a wifi system tile to tiles and skips foo.
        String[] currTiles = tiles.split(",");
        for (String selTile : currTiles) {
            if (tileIds.containsKey(selTile)) {
                sortedTiles.add(tileIds.get(selTile));
            } else {
                Tile tile = getDefaultTile(selTile);
                if (tile != null) {
                    this.tiles.add(tile);
                    if (save) {
                        tile.save();
                    }
                }
            }
        }
        return sortedTiles;
    }
    /**
     * Builds an unsaved system tile for one of the eleven specs, with id -1, type "-1", a drawable
     * name as icon, and the spec kept in extras so updateTiles can write it back; any other spec
     * gives null.
     */
    private Tile getDefaultTile(String selTile) {
        return (selTile.equals("wifi")) ? new Tile(getString(R.string.qs_tile_wifi), -1, "wifi", "-1", selTile,
                "", "", "", "false", "false") :
                (selTile.equals("bt")) ? new Tile(getString(R.string.qs_tile_bluetooth), -1, "bluetooth", "-1", selTile,
                        "", "", "", "false", "false") :
                        (selTile.equals("inversion")) ? new Tile(getString(R.string.qs_tile_display_inversion), -1,
                                "invert_colors", "-1", selTile,
                                "", "", "", "false", "false") :
                                (selTile.equals("dnd")) ? new Tile(getString(R.string.qs_tile_dnd), -1,
                                        "no", "-1", selTile,
                                        "", "", "", "false", "false") :
                                        (selTile.equals("cell")) ? new Tile(getString(R.string.qs_tile_cellular_data), -1,
                                                "signal", "-1", selTile,
                                                "", "", "", "false", "false") :
                                                (selTile.equals("airplane")) ? new Tile(getString(R.string.qs_tile_airplane_mode), -1,
                                                        "airplane", "-1", selTile,
                                                        "", "", "", "false", "false") :
                                                        (selTile.equals("rotation")) ? new Tile(getString(R.string.qs_tile_rotation), -1,
                                                                "screen_rotation", "-1", selTile,
                                                                "", "", "", "false", "false") :
                                                                (selTile.equals("flashlight")) ? new Tile(getString(R.string.qs_tile_flashlight), -1,
                                                                        "flashlight", "-1", selTile,
                                                                        "", "", "", "false", "false") :
                                                                        (selTile.equals("location")) ? new Tile(getString(R.string.qs_tile_location), -1,
                                                                                "map_marker", "-1", selTile,
                                                                                "", "", "", "false", "false") :
                                                                                (selTile.equals("cast")) ? new Tile(getString(R.string.qs_tile_cast), -1,
                                                                                        "cast", "-1", selTile,
                                                                                        "", "", "", "false", "false") :
                                                                                        (selTile.equals("hotspot")) ? new Tile(getString(R.string.qs_tile_hotspot), -1,
                                                                                                "access_point", "-1", selTile,
                                                                                                "", "", "", "false", "false") : null;
    }

    /**
     * Display names, in the fixed order of allTiles, of the system tiles the current list lacks.
     */
    public ArrayList<String> getRemainingTiles() {
        ArrayList<String> tileList = new ArrayList<String>();
        for (int x = 0; x < tiles.size(); x++) {
            if (!tiles.get(x).getType().equals("-1")) {
                tileList.add("intent(CUSTOMTILE" + String.valueOf(tiles.get(x).getTileId() + ")"));
            } else {
                tileList.add(tiles.get(x).getExtras());
            }
        }
        String newTiles = Arrays.toString(tileList.toArray())
                .replace("[", "")
                .replace("]", "")
                .replace(" ", "");
        ArrayList<String> remainingTiles = new ArrayList<>();
        String[] allTiles = {"wifi", "bt", "inversion", "dnd", "cell", "airplane", "rotation", "flashlight", "location", "cast", "hotspot"};
        // Each test is a substring check on the joined string, so a spec counts as present if its
        // text appears anywhere in it.
        if (!newTiles.contains(allTiles[0])) remainingTiles.add(getString(R.string.qs_tile_wifi));
        if (!newTiles.contains(allTiles[1])) remainingTiles.add(getString(R.string.qs_tile_bluetooth));
        if (!newTiles.contains(allTiles[2])) remainingTiles.add(getString(R.string.qs_tile_display_inversion));
        if (!newTiles.contains(allTiles[3])) remainingTiles.add(getString(R.string.qs_tile_dnd));
        if (!newTiles.contains(allTiles[4])) remainingTiles.add(getString(R.string.qs_tile_cellular_data));
        if (!newTiles.contains(allTiles[5])) remainingTiles.add(getString(R.string.qs_tile_airplane_mode));
        if (!newTiles.contains(allTiles[6])) remainingTiles.add(getString(R.string.qs_tile_rotation));
        if (!newTiles.contains(allTiles[7])) remainingTiles.add(getString(R.string.qs_tile_flashlight));
        if (!newTiles.contains(allTiles[8])) remainingTiles.add(getString(R.string.qs_tile_location));
        if (!newTiles.contains(allTiles[9])) remainingTiles.add(getString(R.string.qs_tile_cast));
        if (!newTiles.contains(allTiles[10])) remainingTiles.add(getString(R.string.qs_tile_hotspot));
        return remainingTiles;
    }

    /**
     * Maps a display name from getRemainingTiles back to its spec, for example the Wi-Fi name to
     * "wifi"; any other name gives null.
     */
    public String getSystemTileName(String name) {
        String[] allTiles = {"wifi", "bt", "inversion", "dnd", "cell", "airplane", "rotation", "flashlight", "location", "cast", "hotspot"};
        return (name.equals(getString(R.string.qs_tile_wifi))) ? allTiles[0] :
                (name.equals(getString(R.string.qs_tile_bluetooth))) ? allTiles[1] :
                        (name.equals(getString(R.string.qs_tile_display_inversion))) ? allTiles[2] :
                                (name.equals(getString(R.string.qs_tile_dnd))) ? allTiles[3] :
                                        (name.equals(getString(R.string.qs_tile_cellular_data))) ? allTiles[4] :
                                                (name.equals(getString(R.string.qs_tile_airplane_mode))) ? allTiles[5] :
                                                        (name.equals(getString(R.string.qs_tile_rotation))) ? allTiles[6] :
                                                                (name.equals(getString(R.string.qs_tile_flashlight))) ? allTiles[7] :
                                                                        (name.equals(getString(R.string.qs_tile_location))) ? allTiles[8] :
                                                                                (name.equals(getString(R.string.qs_tile_cast))) ? allTiles[9] :
                                                                                        (name.equals(getString(R.string.qs_tile_hotspot))) ? allTiles[10] : null;
    }

    /**
     * When some system tiles are missing, asks whether to add one of them or a custom tile; with
     * none missing it goes straight to a new custom tile.
     */
    public void typePickerDialog(final boolean isPro, final boolean rooted) {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
        dialog.title(getString(R.string.toggle_type));
        final ArrayList<String> items = getRemainingTiles();

        if (items.size() > 0) {
            dialog.items(getString(R.string.normal_toggle), getString(R.string.custom_toggle));
            dialog.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    if (i == 0) {
                        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                        dialog.title(getString(R.string.normal_toggle));
                        dialog.items(items.toArray(new String[items.size()]));
                        dialog.itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                Log.d("QSD", items.get(i));
                                // The chosen system tile is appended, then the whole list is saved
                                // and written to the setting.
                                tiles.add(getDefaultTile(getSystemTileName(items.get(i))));
                                adapter.notifyDataSetChanged();
                                updateTiles(tiles);
                                adapter.checkEmpty();
                            }
                        });
                        dialog.show();
                    } else {
                        // force is true so newTile opens the editor instead of coming back to this
                        // dialog.
                        newTile(isPro, rooted, true);
                    }
                }
            });
            dialog.show();
        } else {
            newTile(isPro, rooted, true);
        }
    }
    /**
     * Below M, unless forced, this shows the type picker; otherwise it opens NewTileActivity with
     * a fresh id and the pro and root flags.
     */
    public void newTile(boolean isPro, boolean rooted, boolean force) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !force) {
            typePickerDialog(isPro, rooted);
        } else {
            Intent intent = new Intent(getActivity(), NewTileActivity.class);
            int id;
            // The new id is one more than the highest stored tile id, for example 7 gives 8, so
            // reordered rows and system tiles (id -1) give no duplicate. It is 0 when nothing is
            // stored.
            int size = Tile.listAll(Tile.class).size();
            if (size != 0) {
                int lastId = -1;
                for (Tile t : Tile.listAll(Tile.class))
                    lastId = Math.max(lastId, t.getTileId());
                id = lastId + 1;
            } else {
                id = 0;
            }
            intent.putExtra("id", id);
            intent.putExtra("pro", isPro);
            intent.putExtra("root", rooted);
            getActivity()
                    .startActivityForResult(intent, 1);
        }
    }
}
