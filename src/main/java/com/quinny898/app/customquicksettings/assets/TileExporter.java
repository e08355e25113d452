/*
 * Writes each of the first 20 stored Tile records to its own JSON file named after the tile id in
 * the app's files directory. Each file holds a one-element array. Click types are turned into
 * names through typeName, and the icon is sorted into type 1, 2 or 3 by resource and package
 * lookups. A NoClassDefFoundError during the export ends it silently.
 */
package com.quinny898.app.customquicksettings.assets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.quinny898.app.customquicksettings.Tile;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TileExporter {

    /**
     * Maps stored type codes 1..6 to export names. Any other code gives "", the click type of no
     * action.
     */
    private static String typeName(int code) {
        if (code == 1) {
            return "intent";
        } else if (code == 2) {
            return "website";
        } else if (code == 3) {
            return "legacyIntent";
        } else if (code == 4) {
            return "legacyToggle";
        } else if (code == 5) {
            return "legacyRootToggle";
        } else if (code == 6) {
            return "powerOption";
        } else
            return "";
    }

    public static void exportTiles(Context context) {
        try {
            List<Tile> tiles = Tile.listAll(Tile.class);
            // At most 20 tiles are exported, so a 25th tile gets no file.
            for (int i = 0; i < tiles.size() && i < 20; i++) {
                Tile tile = tiles.get(i);
                String name = tile.getTitle();
                // Type strings must be numeric: a NumberFormatException here is outside the icon
                // try block and is not caught by this method.
                String shortType = typeName(Integer.parseInt(tile.getType()));
                String longType = typeName(Integer.parseInt(tile.getType_long()));
                String shortData = tile.getExtras();
                String longData = tile.getExtras_long();
                String iconData;
                int iconType;
                try {
                    // Icon resolution order: a drawable name in this package gives type 1 with that
                    // name. An installed package name gives type 2. A numeric resource id gives type
                    // 1 with its resource name. Anything else, id 0 too, gives type 3 with the raw
                    // string.
                    int iconId = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());
                    if (iconId == 0) {
                        if (isPackageInstalled(tile.getIcon(), context)) {
                            iconType = 2;
                            iconData = tile.getIcon();
                        } else {
                            iconType = 1;
                            // A non-numeric icon string throws NumberFormatException and an
                            // unknown id throws NotFoundException, and both fall through to icon
                            // type 3 below.
                            iconData = context.getResources().getResourceName(Integer.parseInt(tile.getIcon()));
                        }
                    } else {
                        iconType = 1;
                        iconData = tile.getIcon();
                    }
                } catch (NumberFormatException | Resources.NotFoundException e) {
                    iconType = 3;
                    iconData = tile.getIcon();
                }
                JSONObject export = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    export.put("label", name);
                    export.put("iconExtra", iconData);
                    export.put("switchExtraName", "");
                    export.put("iconType", iconType);
                    export.put("switchExtra", "");
                    export.put("shortClickType", shortType);
                    export.put("longClickType", longType);
                    export.put("longClickExtra", longData);
                    export.put("shortClickExtra", shortData);
                    // Short and long collapse both take the same dismiss_statusbar value, because
                    // the tile stores only one.
                    export.put("shortCollapse", tile.getDismiss_statusbar());
                    export.put("longCollapse", tile.getDismiss_statusbar());
                    export.put("switchList", "");
                    export.put("greyed", false);
                    array.put(export);
                    // Each tile overwrites its own tile_<id>.json file. A JSONException skips only
                    // that tile's file, and the loop goes on to the next tile.
                    TileUtils.writeFile(TileUtils.getFilesDirPath(context)
                            + "tile_" + tile.getTileId() + ".json", array.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoClassDefFoundError ignored) {
        }
    }

    /**
     * Returns true when getPackageInfo succeeds and false only on NameNotFoundException.
     */
    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
