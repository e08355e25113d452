package com.quinny898.app.customquicksettings.assets;

/**
 * Receives the list gestures: a row swiped away, and a row moved from one position to another.
 */
public interface ValueListener {
    void onItemDismiss(int position);
    void onItemMove(int fromPosition, int toPosition);
}
