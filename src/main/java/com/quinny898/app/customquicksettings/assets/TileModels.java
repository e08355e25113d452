/*
 * Holds one plain record of description, name and value strings.
 */
package com.quinny898.app.customquicksettings.assets;

public class TileModels {
    public static class TileEntry {
        public String description;
        public String name;
        public String value;
    }
}
