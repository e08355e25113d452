package com.quinny898.app.customquicksettings.tileservices.legacy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.a.ac;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.tileservices.CustomTileService;

public class LegacyTileService extends Service {

    private CustomTileService tileController;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.log("CQSDTL", "onCreate");

        if(tileController == null){
            tileController = new CustomTileService(this.getClass().getSimpleName(), this, false);
        }


        final String tileName = this.getClass().getSimpleName().replace("CQSTileService", "CUSTOMTILE");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("CQSDTL", "short click");
                TileUtils.dumpIntentExtras(intent, "CQSDTL");


                if(intent.hasExtra("tileId")){
                    String id = "CUSTOMTILE" + intent.getStringExtra("tileId");


                    if(id.equals(tileName)){
                        tileController.onTileClick();
                    }
                }




            }
        }, new IntentFilter("com.quinny898.app.customquicksettings.tile.TILE_CLICK"));

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("CQSDTL", "long click");
                TileUtils.dumpIntentExtras(intent, "CQSDTL");

                if(intent.hasExtra("tileId")){
                    String id = intent.getStringExtra("tileId");


                    if(id.equals(tileName)){
                        tileController.onTileLongClick();
                    }
                }


            }
        }, new IntentFilter("com.quinny898.app.customquicksettings.tile.TILE_LONG_CLICK"));


        ac.c_2 builder = new ac.c_2(this);

        builder.a((CharSequence) getString(R.string.app_name));
        builder.a(R.drawable.settings);
        builder.a(true);

        ac.b_2 style = new ac.b_2();
        builder.a(style.a(getString(R.string.disable_notification)));
        builder.b(-1);

        builder.b((getString(R.string.disable_notification)));

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens this app's notification settings
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

        notificationIntent.putExtra("app_package", getPackageName());
        notificationIntent.putExtra("app_uid", getApplicationInfo().uid);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.a(contentIntent);


        Notification notification = builder.a();

        manager.notify(0, notification);

        startForeground(0, notification);


    }
}
