package com.quinny898.app.customquicksettings.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.quinny898.app.customquicksettings.activities.DialogActivity;
import com.quinny898.app.customquicksettings.assets.SystemToggles;
import com.quinny898.app.customquicksettings.assets.TileUtils;

/**
 * Runs the action of a broadcast tile ("CUSTOMTILE<id>") when it is tapped or long-pressed: the
 * tile's click intents carry action com.quinny898.app.customquicksettings.CLICK with the stored
 * type and extra. Types 1-3 (app, website, shortcut intent) and 6 (power option, as a root command)
 * go through TileUtils.launchAction, 4 and 5 through SystemToggles.
 */
public class TileClickReceiver extends BroadcastReceiver {
    private static final String[] ACTIONS = {"", "intent", "website", "legacyIntent"};
    private static final String[] POWER = {"reboot -p", "reboot", "setprop ctl.restart zygote", "reboot recovery", "reboot bootloader"};

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        String extra = intent.getStringExtra("extra");
        if ("true".equals(intent.getStringExtra("dismissSysUi"))) {
            TileUtils.collapseStatusBar(context);
        }
        if ("true".equals(intent.getStringExtra("dismissLockscreen"))) {
            context.startActivity(new Intent(context, DialogActivity.class).putExtra("type", -1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        try {
            if ("1".equals(type) || "2".equals(type) || "3".equals(type)) {
                TileUtils.launchAction(context, ACTIONS[Integer.parseInt(type)], extra, extra);
            } else if ("4".equals(type)) {
                new SystemToggles().runTileAction(Integer.parseInt(extra), context);
            } else if ("5".equals(type)) {
                new SystemToggles().runSecondaryAction(Integer.parseInt(extra), context);
            } else if ("6".equals(type)) {
                TileUtils.launchAction(context, "rootCommand", POWER[Integer.parseInt(extra)], null);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }
}
