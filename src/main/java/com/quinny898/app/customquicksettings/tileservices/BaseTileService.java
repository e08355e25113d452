/*
 * Runs one numbered Quick Settings tile slot on Android N and later; each concrete subclass is one
 * slot, and the slot number comes from its class name. Clicks and listening are forwarded to a
 * CustomTileService controller, which is created by whichever callback runs first and is shared
 * after that. Adding, removing, or a start command with "check" sends a broadcast carrying the
 * slot number.
 */
package com.quinny898.app.customquicksettings.tileservices;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.quinny898.app.customquicksettings.DebugLog;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.N)
public class BaseTileService extends TileService {

    /**
     * Created lazily with the class simple name and true; both onClick and onStartListening use
     * it.
     */
    CustomTileService tileController;

    private void log(String msg){
        DebugLog.log("CQSD", msg);
    }


    /**
     * A start with "check" set answers with TILE_CHECKED for this slot, as
     * AddRemoveNativeTileActivity waits for.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("check", false)) {
            sendSlotBroadcast("TILE_CHECKED");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Tells AddRemoveNativeTileActivity that this slot was checked, added or removed. */
    private void sendSlotBroadcast(String what) {
        // The slot comes from the class name, so CQSTileService12 gives "12" and then 12; a
        // subclass not named CQSTileService plus digits makes parseInt throw
        // NumberFormatException.
        sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent." + what)
                .putExtra("tile", Integer.parseInt(getClass().getSimpleName().replace("CQSTileService", ""))));
    }

    @Override
    public void onClick() {
        super.onClick();

        // When the controller already exists, its tile is not replaced here; it keeps the one set
        // by the last onStartListening.
        if (tileController == null) {
            tileController = new CustomTileService(getClass().getSimpleName(), this, true);
            tileController.setTile(getQsTile());
        }
        tileController.onTileClick();

    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        DebugLog.log("CQST", "start listening");
        getQsTile().setState(Tile.STATE_ACTIVE);

        if (tileController == null) {
            tileController = new CustomTileService(getClass().getSimpleName(), this, true);
        }
        // The tile is set on every listening start, so the controller holds this session's Tile
        // even when it was created earlier.
        tileController.setTile(getQsTile());

        // Logs every declared method name of the Tile class under TILEMETHODS, each time listening
        // starts.
        for(Method m: getQsTile().getClass().getDeclaredMethods()){

            if(m.getName()!=null) {
                DebugLog.log("TILEMETHODS", m.getName());
            }
        }

    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        log("Stopped Listening");

    }

    @Override
    public void onTileAdded() {
        // getQsTile can be null at this point, so the state is set only when a tile exists.
        if(getQsTile() != null) {
            getQsTile().setState(Tile.STATE_ACTIVE);
        }
        super.onTileAdded();
        // TILE_UPDATE is the action name used for an added tile.
        sendSlotBroadcast("TILE_UPDATE");
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        sendSlotBroadcast("TILE_DELETED");

    }
}
