package com.quinny898.app.customquicksettings.tileservices;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.quinny898.app.customquicksettings.DebugLog;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.N)
public class BaseTileService extends TileService {

    CustomTileService tileController;

    private void log(String msg){
        DebugLog.log("CQSD", msg);
    }


    @Override
    public void onClick() {
        super.onClick();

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
        tileController.setTile(getQsTile());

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
        if(getQsTile() != null) {
            getQsTile().setState(Tile.STATE_ACTIVE);
        }
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();

    }
}
