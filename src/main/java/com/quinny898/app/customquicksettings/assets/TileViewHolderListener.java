package com.quinny898.app.customquicksettings.assets;

import android.support.v7.widget.RecyclerView;

/**
 * Receives the view holder whose state changed.
 */
public interface TileViewHolderListener {
    void onItemStateChanged(RecyclerView.ViewHolder viewHolder);
}
