/*
 * Drives the same numbered tile slots from a plain started service, using broadcasts instead of
 * the TileService callbacks. onCreate builds a CustomTileService controller with the flag false.
 * It then registers click and long-click receivers that forward to that controller. Finally it
 * posts an ongoing low-priority notification and runs the service in the foreground under it.
 */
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
import android.support.v4.app.NotificationCompat;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.tileservices.CustomTileService;

public class LegacyTileService extends Service {

    /**
     * Created once in onCreate; both receivers call into it.
     */
    private CustomTileService tileController;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.log("CQSDTL", "onCreate");

        if(tileController == null){
            tileController = new CustomTileService(this.getClass().getSimpleName(), this, false);
        }


        // CQSTileService7 becomes CUSTOMTILE7; the receivers match against this, and the
        // notification id is derived from it.
        final String tileName = this.getClass().getSimpleName().replace("CQSTileService", "CUSTOMTILE");
        // Only senders holding the TILE_CLICK permission are delivered; the null handler runs
        // onReceive on the main thread.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("CQSDTL", "short click");
                TileUtils.dumpIntentExtras(intent, "CQSDTL");


                if(intent.hasExtra("tileId")){
                    // A short-click tileId holds only the number, so "7" is prefixed to
                    // CUSTOMTILE7 before comparing.
                    String id = "CUSTOMTILE" + intent.getStringExtra("tileId");


                    if(id.equals(tileName)){
                        tileController.onTileClick();
                    }
                }




            }
        }, new IntentFilter("com.quinny898.app.customquicksettings.tile.TILE_CLICK"), "com.quinny898.app.customquicksettings.permission.TILE_CLICK", null);

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("CQSDTL", "long click");
                TileUtils.dumpIntentExtras(intent, "CQSDTL");

                if(intent.hasExtra("tileId")){
                    // A long-click tileId is compared unchanged, so it must already be the full
                    // name, such as CUSTOMTILE7, to match.
                    String id = intent.getStringExtra("tileId");


                    if(id.equals(tileName)){
                        tileController.onTileLongClick();
                    }
                }


            }
        }, new IntentFilter("com.quinny898.app.customquicksettings.tile.TILE_LONG_CLICK"), "com.quinny898.app.customquicksettings.permission.TILE_CLICK", null);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "service_channel");

        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.settings);
        builder.setOngoing(true);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        builder.setStyle(style.bigText(getString(R.string.disable_notification)));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        builder.setContentText((getString(R.string.disable_notification)));

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens this app's notification settings
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

        notificationIntent.putExtra("app_package", getPackageName());
        // These extras tell the notification settings screen which package and uid to show.
        notificationIntent.putExtra("app_uid", getApplicationInfo().uid);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);


        Notification notification = builder.build();

        // CUSTOMTILE7 gives 7, so the id is 107; the slots 0 to 19 shown use ids 100 to 119, one
        // per slot.
        int notificationId = 100 + Integer.parseInt(tileName.replace("CUSTOMTILE", ""));
        manager.notify(notificationId, notification);

        // It reuses the id and notification just posted, so the foreground state and the visible
        // notification are the same entry.
        startForeground(notificationId, notification);


    }
}
