package com.quinny898.app.customquicksettings.assets;

/**
 * Callbacks for a row picked up by a drag or swipe and for the same row let go.
 */
public interface ToggleListener {
    void onItemSelected();
    void onItemClear();
}
