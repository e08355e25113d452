package com.quinny898.app.customquicksettings;

/**
 * Build switches. BETA_MODE turns on analytics in the weather setup screen.
 */
public class Config {
    public static final boolean BETA_MODE = false;
}
