/*
 * Dispatches broadcasts from remote views. A true "camera" extra starts the camera service, and
 * any other broadcast is treated as a weather request and handled by a new RemoteViewFactory.
 */
package com.quinny898.app.customquicksettings.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quinny898.app.customquicksettings.assets.RemoteViewFactory;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.services.CQSCameraService;

public class CQSRemoteViewReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("CQSD", "onReceive");
        if (intent.getBooleanExtra("camera", false)) {
            DebugLog.log("CQSD", "Start camera service");
            context.startService(new Intent(context, CQSCameraService.class));
        } else {
            RemoteViewFactory rvFactory = new RemoteViewFactory(context);

            DebugLog.log("CQSDW", "Received weather broadcast, processing");
            // The type and extra strings are passed through unchanged and are null when the sender
            // left them out.
            rvFactory.requestWeatherData(intent.getStringExtra("type"), intent.getStringExtra("extra"), context);
        }
    }
}
