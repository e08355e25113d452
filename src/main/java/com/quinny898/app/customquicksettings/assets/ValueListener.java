package com.quinny898.app.customquicksettings.assets;

/**
 * Receives a new value and changes to its allowed range.
 */
public interface ValueListener {
    void onValueChanged(int value);
    void onRangeChanged(int min, int max);
}
