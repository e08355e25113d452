/*
 * Runs one quick settings tile whose numeric id comes from the runtime class's simple name with
 * "CQSTileService" removed, so a class named CQSTileService3 is tile 3. When the tile starts
 * listening, the stored app Tile records with that id set its label and icon through
 * applyStoredTile. onStartCommand instead applies label, icon, state and content description
 * pushed in an intent. onClick tells single from double clicks with a static counter and timer and
 * broadcasts a CLICK intent to this app. Lifecycle callbacks send check, update and delete
 * broadcasts carrying the id to TileUpdateReceiver.
 */
package com.quinny898.app.customquicksettings.tileservices;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Base64;
import android.util.Log;

import com.quinny898.app.customquicksettings.BootCompletedReceiver;
import com.quinny898.app.customquicksettings.TileUpdateReceiver;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Needs API 24, where TileService and Tile first exist; each numbered tile is a class whose simple
 * name ends in the tile number, which every id lookup below parses.
 */
@SuppressLint("Override")
@TargetApi(Build.VERSION_CODES.N)
public class CQSTileService extends TileService {
    //Intent extra keys
    private static final String EXTRA_LABEL = "label";
    /**
     * Keys read by onStartCommand from the update intent; EXTRA_LABEL's presence is what marks an
     * intent as a tile update.
     */
    private static final String EXTRA_CONTENT_DESCRIPTION = "contentDescription";
    private static final String EXTRA_ICON_RESOURCE_ID = "iconId";
    private static final String EXTRA_ICON_PACKAGE = "iconPackage";
    private static final String EXTRA_ON_CLICK_PENDING_INTENT = "onClick";
    private static final String EXTRA_ON_CLICK_URI = "onClickUri";
    private static final String EXTRA_ON_LONG_CLICK_PENDING_INTENT = "onLongClick";
    private static final String EXTRA_ON_LONG_CLICK_URI = "onLongClickUri";
    private static final String EXTRA_ICON_BITMAP = "iconBitmap";
    private static final String EXTRA_STATE = "state";
    private static final String EXTRA_VISIBLE = "visible";
    //Fields from Intent
    private String mLabel;
    private String mContentDescription;
    /**
     * Keeps its previous value when an update intent has no icon id or an id of 0, so one pushed
     * icon stays until a nonzero id replaces it.
     */
    private int mIconResource;
    private String mIconPackage;
    private PendingIntent mOnClickIntent;
    private String mOnClickUriString;
    private PendingIntent mOnLongClickIntent;
    private String mOnLongClickUriString;
    private byte[] mIconBytes;
    private int mState;
    private boolean mVisible;


    /**
     * Handles two kinds of intent: a "check" intent and an update intent carrying EXTRA_LABEL; any
     * other intent, or a null one after a sticky restart, does nothing. START_STICKY asks the
     * system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            // getQsTile is null while the tile is not bound, so a check with no tile reports back
            // through TILE_CHECKED.
            if(intent.getBooleanExtra("check", false)){
               Log.d("CQS", "Checking");
                Tile t = this.getQsTile();
                if(t == null){
                    sendCheckBroadcast();
                }
            }else if (intent.hasExtra(EXTRA_LABEL)) {
                // Updates that arrive while the tile is unbound are dropped, not queued.
                if (this.getQsTile() != null) {
                    //Store all data
                    mLabel = intent.getStringExtra(EXTRA_LABEL);
                    mContentDescription = intent.getStringExtra(EXTRA_CONTENT_DESCRIPTION);
                    if (intent.getIntExtra(EXTRA_ICON_RESOURCE_ID, 0) != 0) {
                        mIconResource = intent.getIntExtra(EXTRA_ICON_RESOURCE_ID, 0);
                    }
                    mIconPackage = intent.getStringExtra(EXTRA_ICON_PACKAGE);
                    mOnClickIntent = intent.getParcelableExtra(EXTRA_ON_CLICK_PENDING_INTENT);
                    mOnClickUriString = intent.getStringExtra(EXTRA_ON_CLICK_URI);
                    mOnLongClickIntent = intent.getParcelableExtra(EXTRA_ON_LONG_CLICK_PENDING_INTENT);
                    mOnLongClickUriString = intent.getStringExtra(EXTRA_ON_LONG_CLICK_URI);
                    mIconBytes = intent.getByteArrayExtra(EXTRA_ICON_BITMAP);
                    mVisible = intent.getBooleanExtra(EXTRA_VISIBLE, true);
                    //Set the label
                    Tile tile = this.getQsTile();
                    tile.setLabel(mLabel);
                    //set the icon from a resource
                    if (mIconResource != 0) {
                        // An icon package of null means the resource id belongs to this app.
                        tile.setIcon(Icon.createWithResource(mIconPackage != null ? mIconPackage : this.getPackageName(), mIconResource));
                    }
                    Log.d("CQS", "State: " + intent.getIntExtra(EXTRA_STATE, -1));
                    Log.d("CQS", "Visible: " + intent.getBooleanExtra(EXTRA_VISIBLE, false));
                    // -1 marks a missing state extra. A given state is shifted up by one, so a
                    // sender value of 0 becomes 1 (Tile.STATE_INACTIVE) and 1 becomes 2
                    // (Tile.STATE_ACTIVE).
                    if (intent.getIntExtra(EXTRA_STATE, -1) != -1) {
                        tile.setState(intent.getIntExtra(EXTRA_STATE, Tile.STATE_INACTIVE) + 1);
                    } else {
                        // No state given: show the tile as active
                        tile.setState(Tile.STATE_ACTIVE);
                    }
                    // Set the content description
                    tile.setContentDescription(mContentDescription);
                    // The setters only change the local Tile object; updateTile pushes them to the
                    // quick settings panel.
                    tile.updateTile();
                }
            }
        }
        return Service.START_STICKY;
    }

    /**
     * All three broadcast helpers put the tile id parsed from the class name under "tile" so the
     * receiver knows which tile the event is for.
     */
    private void sendCheckBroadcast() {
        sendBroadcast(new Intent(TileUpdateReceiver.TILE_CHECKED).putExtra("tile", Integer.parseInt(this.getClass()
                .getSimpleName().replace("CQSTileService", ""))));
    }
    private void sendUpdateBroadcast() {
        sendBroadcast(new Intent(TileUpdateReceiver.TILE_UPDATE).putExtra("tile", Integer.parseInt(this.getClass()
                .getSimpleName().replace("CQSTileService", ""))));
    }
    private void sendDeleteBroadcast() {
        sendBroadcast(new Intent(TileUpdateReceiver.TILE_DELETE).putExtra("tile", Integer.parseInt(this.getClass()
                .getSimpleName().replace("CQSTileService", ""))));
    }
    /**
     * Logs each extra of the intent at error level between start and end markers; an intent
     * without extras logs nothing.
     */
    public static void dumpIntent(Intent i){
        String LOG_TAG = "CQS";
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e(LOG_TAG,"Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e(LOG_TAG,"[" + key + "=" + bundle.get(key) + "]");
            }
            Log.e(LOG_TAG,"Dumping Intent end");
        }
    }

    /**
     * Static, so the count and the pending timer are shared by every tile service class loaded in
     * the process, not kept per tile.
     */
    static int clickCount=0;
    static CountDownTimer countDownTimer=null;
    @Override
    public void onClick(){
        // Loads all stored tile records and acts on each whose id matches this service's tile.
        final List<com.quinny898.app.customquicksettings.Tile> tiles =
                com.quinny898.app.customquicksettings.Tile.listAll(com.quinny898.app.customquicksettings.Tile.class);
        for(int x = 0; x < tiles.size(); x++){
            if(tiles.get(x).getTileId() == Integer.parseInt(this.getClass()
                    .getSimpleName().replace("CQSTileService", ""))){
                // The first click starts a one second timer; a second click before it fires is
                // handled as a long click.
                clickCount++;
                // A second click within the timer window counts as a long click
                if (clickCount==2) {
                    // Resetting the count and cancelling the pending timer stops the single click
                    // action from also firing.
                    clickCount=0;
                    if (countDownTimer!=null)
                        countDownTimer.cancel();
                    Log.d("CQS", tiles.get(x).getTileId() + " long clicked");
                    // The long click broadcast is sent only when a long click extra is set; an
                    // empty one makes the double click do nothing.
                    if (tiles.get(x).getExtras_long() != null && !tiles.get(x).getExtras_long().isEmpty()){
                        Log.d("CQS", tiles.get(x).getExtras_long());
                        com.quinny898.app.customquicksettings.Tile tile = tiles.get(x);
                        Intent i = new Intent("com.quinny898.app.customquicksettings.CLICK");
                        i.putExtra("dismissSysUi",
                                tile.getDismiss_statusbar());
                        i.putExtra("dismissLockscreen",
                                tile.getDismiss_lockscreen());
                        i.putExtra("type", tile.getType_long());
                        i.putExtra("extra", tile.getExtras_long());
                        // setPackage limits delivery of the broadcast to receivers in this app.
                        sendBroadcast(i.setPackage(getPackageName()));
                    }
                    // Skips starting a new timer, so the second click does not begin another click
                    // cycle.
                    continue;
                }
                final int finalX = x;
                Log.d("CQS", tiles.get(x).getTileId() + " clicked");
                // Fires onFinish once after 1000 ms; the tick interval equals the total, so onTick
                // does no work.
                countDownTimer = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        // A second click cancels this timer, so onFinish normally runs only after
                        // a lone click; it clears the count before sending the short click action.
                        if (clickCount!= 2){
                        clickCount=0;
                        // Like the long click, the short click broadcast needs a non-empty extra.
                        if (tiles.get(finalX).getExtras() != null && !tiles.get(finalX).getExtras().isEmpty()){
                            com.quinny898.app.customquicksettings.Tile tile = tiles.get(finalX);
                            Intent i = new Intent("com.quinny898.app.customquicksettings.CLICK");
                            i.putExtra("dismissSysUi",
                                    tile.getDismiss_statusbar());
                            i.putExtra("dismissLockscreen",
                                    tile.getDismiss_lockscreen());
                            i.putExtra("type", tile.getType());
                            i.putExtra("extra", tile.getExtras());
                            Log.d("CQS", tiles.get(finalX).getExtras());
                            sendBroadcast(i.setPackage(getPackageName()));
                        }
                    }}
                }.start();
            }
        }
    }
    @Override
    public void onTileAdded(){
        // Asks the receiver to refresh the newly added tile.
        sendUpdateBroadcast();
        Log.d("CQS", "onTileAdded");
    }
    @Override
    public void onTileRemoved(){
        // Deletes every stored record with this tile's id, then reports the deletion.
        int id = Integer.parseInt(this.getClass()
                .getSimpleName().replace("CQSTileService", ""));
        Log.d("CQS", "onTileRemoved: Tile " + id);
        List<com.quinny898.app.customquicksettings.Tile> tiles =
                com.quinny898.app.customquicksettings.Tile.listAll(com.quinny898.app.customquicksettings.Tile.class);
        for(int x = 0; x < tiles.size(); x++) {
            if (tiles.get(x).getTileId() == id) {
                com.quinny898.app.customquicksettings.Tile tile = tiles.get(x);
                tile.delete();
            }
        }
        sendDeleteBroadcast();
    }
    /**
     * A failed lookup by package name is taken to mean the package is not installed.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Sets the label and icon from a stored record. The icon string is tried in order as a
     * drawable name in this app, an installed package whose app icon is used, a numeric resource
     * id, Base64 image data, and finally an app icon again. Must run while the tile is bound,
     * since getQsTile is used without a null check.
     */
    public void applyStoredTile(com.quinny898.app.customquicksettings.Tile tile){
        Log.d("CQS", "Tile " + tile.getTileId());
        Intent click = new Intent("com.quinny898.app.customquicksettings.CLICK");
        click.putExtra("extra", tile.getExtras());
        click.putExtra("type", tile.getType());
        Intent click_long = new Intent("com.quinny898.app.customquicksettings.CLICK");
        click_long.putExtra("extra",
                tile.getExtras_long());
        click_long.putExtra("type", tile.getType_long());
        this.getQsTile().setLabel(tile.getTitle());
        try{
            // getIdentifier returns 0 when this app has no drawable with that name.
            int id = getResources().getIdentifier(tile.getIcon(), "drawable", this.getPackageName());
            // No drawable with that name in this app
            if (id == 0){
                // Let's check if its from an installed package
                if (isPackageInstalled(tile.getIcon(), this)){
                    try {
                        // The app icon is drawn into a bitmap and PNG encoded, since
                        // Icon.createWithData takes encoded image bytes; PNG is lossless, so the
                        // quality of 100 has no effect.
                        Bitmap b = BootCompletedReceiver.drawableToBitmap(getPackageManager().getApplicationIcon(tile.getIcon()));
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] bytes = baos.toByteArray();
                        this.getQsTile().setIcon(Icon.createWithData(bytes, 0, bytes.length));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }  else{
                    // A string that is neither a drawable name nor an installed package must parse
                    // as a resource id; otherwise NumberFormatException leads to the Base64
                    // attempt below.
                    id = Integer.parseInt(tile.getIcon());
                    this.getQsTile().setIcon(Icon.createWithResource(this, id));
                }
            }
            else{
                this.getQsTile().setIcon(Icon.createWithResource(this, id));
            }
        } catch (NumberFormatException e) {
            // Not a resource id: try a Base64 encoded image, then an app icon
            try{
                // Base64.decode throws IllegalArgumentException on input that is not valid Base64,
                // which leads to the last attempt.
                byte[] bytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
                this.getQsTile().setIcon(Icon.createWithData(bytes, 0, bytes.length));
            } catch (IllegalArgumentException f){
                try {
                    // If this lookup also fails, the stack trace is printed and the tile keeps its
                    // previous icon.
                    Bitmap b = BootCompletedReceiver.drawableToBitmap(getPackageManager().getApplicationIcon(tile.getIcon()));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    this.getQsTile().setIcon(Icon.createWithData(bytes, 0, bytes.length));
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Pushes the label and icon set above to the panel.
        this.getQsTile().updateTile();
    }
    @Override
    public void onStartListening(){
        // Runs each time the panel shows this tile, so the stored record is applied again before
        // the check broadcast is sent.
        int id = Integer.parseInt(this.getClass()
                .getSimpleName().replace("CQSTileService", ""));
        Log.d("CQS", "onStartListening: Tile " + id);
        List<com.quinny898.app.customquicksettings.Tile> tiles =
                com.quinny898.app.customquicksettings.Tile.listAll(com.quinny898.app.customquicksettings.Tile.class);
        for(int x = 0; x < tiles.size(); x++) {
            if (tiles.get(x).getTileId() == id) {
                this.applyStoredTile(tiles.get(x));
            }
        }
        sendCheckBroadcast();
        if(this.getQsTile() == null){
            Log.d("CQS", "Tile is null");
        }
    }
}
