/*
 * Builds one flat list of header and icon items from the icon resources and hands it to a
 * sectioned grid. Icon items and headers share one click listener, and only a tap on an icon item
 * ends the activity with a result. The grid's background follows the light or dark preview
 * setting, and the toolbar's up button acts as back.
 */
package com.quinny898.app.customquicksettings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.quinny898.app.customquicksettings.assets.AssetJsonLoader;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the built-in icons (AssetJsonLoader.iconResources), shown in sections by initial.
 * Returns RESULT_OK with the drawable's resource id in the int extra "id".
 */
public class IconPicker extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icon_picker);
        final List<IconAdapter.ListItem> items = new ArrayList<>();
        // initial starts as null, so the first icon always opens a section.
        String initial = null;
        int sectionFirst = 0;
        // Sections follow the order of iconResources: a letter that comes back after a different
        // letter opens a second header for it.
        for (int resId : AssetJsonLoader.iconResources) {
            // A header opens each run of icons with the same initial; its position is the section id.
            String next = getResources().getResourceEntryName(resId).substring(0, 1);
            if (!next.equals(initial)) {
                initial = next;
                // The header's own index in items is the section id shared by it and every icon
                // after it until the next header; icons a1, a2, b1 give [H0, I0, I0, H3, I3].
                sectionFirst = items.size();
                items.add(new IconAdapter.HeaderItem(resId, sectionFirst));
            }
            items.add(new IconAdapter.IconItem(new IconAdapter.IconRef(resId), sectionFirst));
        }
        IconAdapter adapter = new IconAdapter(items);
        adapter.setLayoutMode(1);
        adapter.setListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Headers reach this listener too; tapping one returns nothing and leaves the
                // picker open.
                if (items.get(position) instanceof IconAdapter.IconItem) {
                    setResult(RESULT_OK, new Intent().putExtra("id",
                            ((IconAdapter.IconItem) items.get(position)).getRef().getResId()));
                    finish();
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
            }
        });
        RecyclerView gridView = (RecyclerView) findViewById(R.id.gridView);
        // White behind light previews, dark blue-grey otherwise, so the icons keep contrast.
        gridView.setBackgroundColor(TileUtils.isLightPreview(this) ? Color.WHITE
                : getResources().getColor(R.color.blue_grey_900));
        gridView.setLayoutManager(new LayoutManager(this));
        gridView.setAdapter(adapter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setActionBar(toolbar);
        // getActionBar returns the toolbar set just above, so the order of these two calls
        // matters.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns false even after handling home, so the up button simply behaves as back.
        return false;
    }
}
