/*
 * Robolectric tests for the tile helpers in the assets package, run against the application
 * context. They cover click labels built from a tile JSON object, icon loading for icon types 1, 2
 * and 3, writing a tile file and reading it back as a JSON array, and the export of saved Tile
 * records into one tile_<id>.json file per record. Inputs come from TileUtils.createDefaultTile
 * through the action helper, or from Tile records saved before TileExporter.exportTiles runs.
 * Results are read back through the same TileUtils loaders the app uses. Packages installed
 * through the shadow package manager feed both the launch-label lookup and the app-icon lookup.
 */
package com.quinny898.app.customquicksettings.assets;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.Tile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tile files, click descriptions, icons and the upgrade from the old database. */
@RunWith(RobolectricTestRunner.class)
public class CoreTileFilesTest {
    /**
     * Application context, assigned again before each test by setUp.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts from a default tile named CUSTOMTILE1 and overwrites its four click fields;
     * JSONObject.put returns the same object, so the calls chain. An empty type with an empty
     * extra is what the long-click check below expects to read as do nothing.
     */
    private JSONObject action(String shortType, String shortExtra, String longType, String longExtra) throws Exception {
        JSONObject tile = TileUtils.createDefaultTile("CUSTOMTILE1");
        tile.put("shortClickType", shortType).put("shortClickExtra", shortExtra);
        tile.put("longClickType", longType).put("longClickExtra", longExtra);
        return tile;
    }

    @Test
    public void clickDescriptionsComeFromTheAssets() throws Exception {
        // A toggle type takes its label from toggle_click_actions.json.
        assertEquals(context.getString(R.string.wifi), TileUtils.getShortClickLabel(context, action("wifi", "", "", "")));
        // A preset trigger (preset_triggers.json) matched by action type and extra.
        assertEquals(context.getString(R.string.brightness_medium), TileUtils.getShortClickLabel(context, action("brightness", "128", "", "")));
        // A website action's label is the open string, one space, then the URL extra exactly as
        // stored.
        assertEquals(context.getString(R.string.open) + " https://example.org",
                TileUtils.getShortClickLabel(context, action("website", "https://example.org", "", "")));
        // The settingSystem label is the fixed change_system_setting string; no part of the extra
        // appears in it.
        assertEquals(context.getString(R.string.change_system_setting),
                TileUtils.getLongClickLabel(context, action("", "", "settingSystem", "a;1;1")));
        assertEquals(context.getString(R.string.do_nothing), TileUtils.getLongClickLabel(context, action("", "", "", "")));
        // A preset tile whose long click was changed falls back to the preset's long action and extra.
        PackageInfo settings = new PackageInfo();
        // Only packageName and nonLocalizedLabel are filled in, and the expected label ends in "
        // Settings", so the launch label takes the app name from this installed package.
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = settings.packageName;
        settings.applicationInfo.nonLocalizedLabel = "Settings";
        shadowOf(context.getPackageManager()).installPackage(settings);
        assertEquals(context.getString(R.string.launch) + " Settings",
                TileUtils.getLongClickLabel(context, action("ram", "0", "alarm", "").put("presetName", "ram")));
    }

    @Test
    public void tileIconsLoadForEachIconType() {
        // Type 1 looks an icon up by name; a positive intrinsic width shows that a drawable with
        // real content came back.
        Drawable byName = TileUtils.loadTileIcon(1, "arrow-up", context, false);
        assertNotNull(byName);
        assertTrue(byName.getIntrinsicWidth() > 0);
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.notes";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(context.getPackageManager()).installPackage(app);
        // A 5x5 bitmap drawable is registered as the package's icon, and assertSame below proves
        // type 2 returns the package manager's own drawable object rather than a copy or a
        // fallback.
        Drawable appIcon = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        shadowOf(context.getPackageManager()).setApplicationIcon("org.example.notes", appIcon);
        assertSame(appIcon, TileUtils.loadTileIcon(2, "org.example.notes", context, false));
        // A 12x7 solid red image is PNG-encoded at quality 100 and loaded as type 3; width 12 and
        // red at (3,3) after decoding show the base64 round trip keeps both size and colour.
        Bitmap image = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        Drawable base64 = TileUtils.loadTileIcon(3, TileUtils.encodeBitmapToBase64(image, Bitmap.CompressFormat.PNG, 100), context, false);
        Bitmap decoded = ((BitmapDrawable) base64).getBitmap();
        assertEquals(12, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(3, 3));
        // With the greyed flag true, a named icon still renders to non-empty PNG bytes.
        assertTrue(TileUtils.renderTileIconPng(1, "plus", context, true).length > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void greyedBitmapIconTakesTheDarkTint() {
        Bitmap image = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        byte[] greyed = TileUtils.renderTileIconPng(3, TileUtils.encodeBitmapToBase64(image, Bitmap.CompressFormat.PNG, 100), context, true);
        assertEquals(context.getResources().getColor(R.color.tile_tint_dark),
                BitmapFactory.decodeByteArray(greyed, 0, greyed.length).getPixel(3, 3));
    }

    @Test
    public void tileFileKeepsItsActions() throws Exception {
        // Two actions go into one array; reading it back must keep their order and both the
        // long-click and short-click extras.
        JSONArray actions = new JSONArray().put(action("wifi", "0", "settingsIntent", "android.settings.WIFI_SETTINGS"))
                .put(action("website", "https://example.org", "", ""));
        // The directory path is joined straight to the file name, so getFilesDirPath must end with
        // a separator; the File check in the export test confirms the file lands in getFilesDir.
        String path = TileUtils.getFilesDirPath(context) + "tile_3.json";
        TileUtils.writeFile(path, actions.toString());
        JSONArray read = TileUtils.loadJsonArray(path, context);
        assertEquals(2, read.length());
        assertEquals("android.settings.WIFI_SETTINGS", read.getJSONObject(0).getString("longClickExtra"));
        assertEquals("https://example.org", read.getJSONObject(1).getString("shortClickExtra"));
    }

    @Test
    public void oldDatabaseTilesBecomeTileFiles() throws Exception {
        // The record saved with id 4 must come out as tile_4.json. The export turns its short
        // action into type intent with the package name as extra, leaves the long-click type empty
        // and keeps shortCollapse true.
        new Tile("Wifi", 4, "wifi", "1", "com.android.settings", "-1", "", "", "false", "true").save();
        TileExporter.exportTiles(context);
        JSONObject exported = TileUtils.loadJsonArray(TileUtils.getFilesDirPath(context) + "tile_4.json", context).getJSONObject(0);
        assertEquals("Wifi", exported.getString("label"));
        assertEquals("intent", exported.getString("shortClickType"));
        assertEquals("com.android.settings", exported.getString("shortClickExtra"));
        assertEquals("", exported.getString("longClickType"));
        assertTrue(exported.getBoolean("shortCollapse"));
        // The exported icon loads as the named drawable, not the launcher fallback.
        Drawable icon = TileUtils.loadTileIcon(exported.getInt("iconType"), exported.getString("iconExtra"), context, false);
        // Matching the intrinsic width of R.drawable.wifi shows that the exported iconType and
        // iconExtra resolve to that drawable.
        assertEquals(context.getResources().getDrawable(R.drawable.wifi).getIntrinsicWidth(), icon.getIntrinsicWidth());
        assertTrue(new File(context.getFilesDir(), "tile_4.json").exists());
    }

    @Test
    public void iconIdZeroDoesNotStopTheUpgrade() throws Exception {
        // A record with icon "0" is saved before a normal one; both files must exist afterwards,
        // so export goes on past it.
        new Tile("Old", 5, "0", "1", "com.android.settings", "-1", "", "", "false", "true").save();
        new Tile("Wifi", 6, "wifi", "1", "com.android.settings", "-1", "", "", "false", "true").save();
        TileExporter.exportTiles(context);
        String dir = TileUtils.getFilesDirPath(context);
        assertEquals("Old", TileUtils.loadJsonArray(dir + "tile_5.json", context).getJSONObject(0).getString("label"));
        assertEquals("Wifi", TileUtils.loadJsonArray(dir + "tile_6.json", context).getJSONObject(0).getString("label"));
    }

    @Test
    public void userChosenIconOutlivesAnAutomaticIcon() {
        Tile tile = new Tile();
        // The user's icon is set first with the flag true; the later optional icon must leave it
        // unchanged.
        tile.setIcon("wifi", true);
        tile.setOptionalIcon("bluetooth", context);
        assertEquals("wifi", tile.getIcon());
    }
}
