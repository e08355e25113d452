/*
 * Registers a receiver for one action and returns registerReceiver's result, which is the current
 * sticky intent for that action or null.
 */
package com.quinny898.app.customquicksettings.assets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ReceiverRegistrar {

    public static Intent registerReceiver(Context c, BroadcastReceiver receiver,
                                          String action) {
        return c.registerReceiver(receiver, new IntentFilter(action));
    }

}
