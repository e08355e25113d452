package com.quinny898.app.customquicksettings.assets;

import android.content.Context;
import android.content.Intent;

import com.quinny898.app.customquicksettings.BroadcastTileIntentBuilder;

/** The update broadcast for the SystemUI intent tile named by tilespec (e.g. "CUSTOMTILE3"). */
public class TileUpdateBroadcast extends BroadcastTileIntentBuilder {

    public TileUpdateBroadcast(Context context, String tilespec) {
        super(context, tilespec, tilespec);
    }

    /** A PNG of the icon. */
    public void setIcon(byte[] png) {
        setIconByteArray(png);
    }

    public void setOnClickIntent(Intent click) {
        setOnClickBroadcast(click);
    }

    public void setOnLongClickIntent(Intent longClick) {
        setOnLongClickBroadcast(longClick);
    }
}
