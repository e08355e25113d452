package com.quinny898.app.customquicksettings.assets;

/**
 * Callbacks for the two states of an on/off control.
 */
public interface ToggleListener {
    void onEnable();
    void onDisable();
}
