package com.quinny898.app.customquicksettings.assets;

import android.support.v7.widget.RecyclerView;

/**
 * Receives the view holder whose drag handle was pressed, to start dragging it.
 */
public interface TileViewHolderListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
