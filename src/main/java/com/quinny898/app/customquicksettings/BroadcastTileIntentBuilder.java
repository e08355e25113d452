package com.quinny898.app.customquicksettings;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the update broadcast for a SystemUI broadcast ("intent(...)") tile: the action is the
 * tile spec, and the extras are the keys the tile reads (visible, label, contentDescription,
 * iconId, iconPackage, iconBitmap, state, onClick, onLongClick).
 */
public class BroadcastTileIntentBuilder {
    private final Context context;
    private final Intent intent;
    private final int requestCode;

    public BroadcastTileIntentBuilder(Context context, String action, String id) {
        this.context = context;
        this.intent = new Intent(action);
        // Each tile gets its own request codes, so one tile's click intents don't replace another's.
        this.requestCode = action.hashCode() * 2;
    }

    public BroadcastTileIntentBuilder setVisible(boolean visible) {
        intent.putExtra("visible", visible);
        return this;
    }

    public BroadcastTileIntentBuilder setLabel(String label) {
        intent.putExtra("label", label);
        intent.putExtra("contentDescription", label);
        return this;
    }

    public BroadcastTileIntentBuilder setIconResource(int resId) {
        intent.putExtra("iconId", resId);
        intent.putExtra("iconPackage", context.getPackageName());
        return this;
    }

    public BroadcastTileIntentBuilder setIconByteArray(byte[] icon) {
        intent.putExtra("iconBitmap", icon);
        return this;
    }

    public BroadcastTileIntentBuilder setState(int state) {
        intent.putExtra("state", state);
        return this;
    }

    public BroadcastTileIntentBuilder setOnClickBroadcast(Intent click) {
        intent.putExtra("onClick", PendingIntent.getBroadcast(context, requestCode, click.setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));
        return this;
    }

    public BroadcastTileIntentBuilder setOnLongClickBroadcast(Intent longClick) {
        intent.putExtra("onLongClick", PendingIntent.getBroadcast(context, requestCode + 1, longClick.setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));
        return this;
    }

    public Intent build() {
        return new Intent(intent);
    }
}
