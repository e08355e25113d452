package com.quinny898.app.customquicksettings;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Removes the broadcast tile "intent(CUSTOMTILE<id>)" (extra "id") without root: strips it from
 * sysui_qs_tiles when this app may write secure settings, otherwise hides it, and deletes its
 * stored Tile.
 */
public class DeleteTileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra("id", 0);
        String tiles = Settings.Secure.getString(getContentResolver(), "sysui_qs_tiles");
        try {
            if (tiles != null) {
                Settings.Secure.putString(getContentResolver(), "sysui_qs_tiles", tiles.replace(",intent(CUSTOMTILE" + id + ")", ""));
            }
        } catch (SecurityException e) {
            sendBroadcast(new BroadcastTileIntentBuilder(this, "CUSTOMTILE" + id, String.valueOf(id)).setVisible(false).build());
        }
        for (Tile tile : Tile.listAll(Tile.class)) {
            if (tile.getTileId() == id) {
                tile.delete();
            }
        }
        finish();
    }
}
