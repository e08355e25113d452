/*
 * Defines the three action strings the setup screen filters on, and starts TileUpdateService for
 * every broadcast it receives.
 */
package com.quinny898.app.customquicksettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TileUpdateReceiver extends BroadcastReceiver {
    /**
     * SetupActivityN builds its intent filters from these names, so senders must use the same
     * strings.
     */
    public static String TILE_UPDATE = "TileUpdated",
                         TILE_CHECKED = "TileChecked",
                         TILE_DELETE = "TileDeleted";
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, TileUpdateService.class));
    }
}
