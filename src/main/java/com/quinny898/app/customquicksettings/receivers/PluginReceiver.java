/*
 * Forwards a plugin's settings bundle as extras on a TASKER broadcast, and ignores any intent that
 * lacks the bundle extra.
 */
package com.quinny898.app.customquicksettings.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PluginReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"))
			context.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.tile.TASKER").putExtras(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")));
	}

}
