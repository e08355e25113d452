/*
 * Logs the action of each broadcast it receives and does nothing else.
 */
package com.quinny898.app.customquicksettings.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quinny898.app.customquicksettings.DebugLog;

public class CQSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("CQSD", intent.getAction());
    }
}
