/*
 * Runs as a foreground service that drives user-defined quick settings tiles, each stored as a
 * JSON array of alternative specs in a file named tile_<n>.json, and cycles through those specs on
 * clicks or system switch changes. Broadcasts such as TILE_ADDED, TILE_CLICK, TILE_LONG_CLICK and
 * registered switch actions load a tile file, choose a spec index, build a TileState with
 * createTile and pass it to applyTileSpec, which sets label, icon and state and then either
 * registers a switch receiver or starts live updates. refreshTileView publishes the result in one
 * of three ways chosen by the tile's support level: updating a framework Tile, broadcasting a
 * rebuilt JSON spec, or publishing a CM custom tile with optional expanded remote views. The
 * handlers share the mutable fields tile, currentSpec, tileSpecs and specIndex, so each one
 * reassigns them before calling helpers that read them, while tileIndexes remembers each tile's
 * position between broadcasts.
 */
package com.quinny898.app.customquicksettings.tileservices;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.BatteryIconResolver;
import com.quinny898.app.customquicksettings.assets.ReceiverRegistrar;
import com.quinny898.app.customquicksettings.assets.RemoteViewFactory;
import com.quinny898.app.customquicksettings.assets.TileState;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.assets.WeatherClient;
import com.quinny898.app.customquicksettings.assets.WeatherService;

import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import me.drakeet.support.toast.ToastCompat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickTileService extends Service {

    /**
     * Incremented by startTileUpdates each time it finds an existing handler; live update loops
     * capture the value when they start and log it against the current one on each tick.
     */
    static int refreshCounter = 0;
    /**
     * Array of specs from the tile file loaded most recently; every receiver overwrites it, so its
     * contents belong to whichever tile was handled last.
     */
    private JSONArray tileSpecs;
    /**
     * Spec that the click actions and refreshTileView read; while it is null, runShortClick and
     * runLongClick return false without doing anything.
     */
    private JSONObject currentSpec;
    /**
     * Last successful weather result, either a WeatherClient.CurrentWeather or a
     * WeatherService.CurrentWeather; startTileUpdates checks the type with instanceof before
     * casting, and the value is kept when a later fetch returns nothing.
     */
    private Object weatherData;
    /**
     * Created lazily by startTileUpdates on the thread that first calls it, then reused so that
     * removeMessages(0) can be called on it before new loops are scheduled.
     */
    private Handler handler;
    private Typeface weatherFont;
    /**
     * TileState that the label, icon and state setters and refreshTileView act on; handlers and
     * live loops reassign it before every update.
     */
    private TileState tile;
    /**
     * Created lazily and maps a key to the spec index last chosen for a tile; the click receivers
     * and TILE_ADDED key it by tile id such as CUSTOMTILE3, while cycleTile keys it by the full
     * file path.
     */
    private Map<String, Integer> tileIndexes;
    /**
     * Set to the service itself in onCreate; every method that uses it needs onCreate to have run
     * first.
     */
    private Context appContext;
    /**
     * Latest decoded camera preview; the frame receiver recycles the previous bitmap before
     * replacing it.
     */
    private Bitmap cameraFrame;
    /**
     * True during the 200 ms window after a tap when the spec defines a long-click action; a
     * second tap inside the window runs the long-click action instead.
     */
    private boolean longClickPending = false;
    /**
     * Position in tileSpecs of the active spec; a single value is shared by all tiles, so each
     * handler reloads it from tileIndexes before use.
     */
    int specIndex = 0;
    /**
     * Guards registerTileReceivers so the click and long-click receivers are registered once per
     * service instance.
     */
    private boolean receiversRegistered = false;
    /**
     * onCreate broadcasts TILE_ADDED for the tile files on disk only while this is true, then
     * clears it.
     */
    private boolean firstStart = true;
    /**
     * createTile copies the entry keyed by the current tile's action into the new TileState's
     * target, and the label, icon and state setters then write to that target instead of the
     * TileState.
     */
    private Map<String, Object> tileExtras = new HashMap<String, Object>();
    // Per tile: the expanded view receivers and the battery receiver its last refresh registered
    private Map<String, List<BroadcastReceiver>> remoteViewReceivers = new HashMap<String, List<BroadcastReceiver>>();
    /**
     * Keyed by TileState action; startTileUpdates unregisters the old entry before putting a new
     * one, so each tile keeps at most one battery receiver.
     */
    private Map<String, BroadcastReceiver> batteryReceivers = new HashMap<String, BroadcastReceiver>();
    /*
     * Keep only one instance of each periodic tile update running
	 */
    private boolean cpuRunning = false, ramRunning = false, storageRunning = false;
    private boolean externalStorageRunning = false, batteryRegistered = false;
    private boolean cameraRegistered = false, yahooRunning = false;

    /**
     * Set to true when a weather fetch returns no data; labels built from the cached weatherData
     * then get a marker appended.
     */
    boolean weatherStale = false;

    /**
     * Watches the Screenshots folder under the public Pictures directory; applyTileSpec starts it
     * when it registers a switch receiver.
     */
    FileObserver screenshotObserver = new FileObserver(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Screenshots") {
        // set up a file observer to watch this directory on sd card
        @Override
        public void onEvent(int event, String file) {
            // Reacts only to CREATE events, skipping the file named .probe.
            if (event == FileObserver.CREATE && !file.equals(".probe")) {
                // Shows the new file's name in a long toast through ToastCompat.
                ToastCompat.makeText(getBaseContext(), file + " was saved!", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Builds a fresh TileState for tileName from one spec; the support level it reads from the
     * previous tile, or 1 when there is none, is only logged.
     */
    private TileState createTile(JSONObject tileSpec, String tileName) {
        int tileType = tile != null ? tile.getSupportLevel(appContext) : 1;
        DebugLog.log("CQSD7", "TT " + tileType + " " + (tile == null));
        TileState qsTile = new TileState();
        qsTile.setAction(tileName);
        try {
            // The state chosen here from greyed may be replaced by applyTileSpec, which every
            // caller runs after this method.
            qsTile.setState(tileSpec.getBoolean("greyed") ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            qsTile.setLabel(tileSpec.getString("label"));
            // The lookup uses the action of the tile field, that is the previously active tile and
            // not tileName, so it must run before the caller reassigns tile.
            if (tile != null && tileExtras.get(tile.getAction()) != null) {
                qsTile.setTarget(tileExtras.get(tile.getAction()));
            }

            // The spec's iconType and iconExtra are loaded as a Drawable and converted to a
            // Bitmap; a JSONException at any earlier step skips the rest and returns a partly
            // filled TileState.
            qsTile.setIcon(TileUtils.drawableToBitmap(TileUtils.loadTileIcon(tileSpec.getInt("iconType"), tileSpec.getString("iconExtra"), appContext, tileSpec.getBoolean("greyed"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return qsTile;
    }

    /**
     * Registered through ReceiverRegistrar for each spec's switchList; on a broadcast it scans
     * every tile file and applies each spec whose switchList equals the intent action and whose
     * switchExtra equals the int extra named by switchExtraName. Example: a spec with switchList
     * X, switchExtraName "state" and switchExtra "2" matches an X broadcast carrying state=2; a
     * missing extra reads as -1.
     */
    BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ct, Intent intent) {
            DebugLog.log("CQSD2", intent.getAction());
            // Refresh tile states

            File tilesDir = new File(TileUtils.getFilesDirPath(ct));

            File[] tileFiles = tilesDir.listFiles();

            DebugLog.log("CQSS", tilesDir.getAbsolutePath());

            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is refreshed.
            if (tileFiles != null && tileFiles.length >= 1) {
                for (File tileFile : tileFiles) {
                    if (tileFile.getName().startsWith("tile_")) {
                        // Maps the file name to a tile id, for example tile_5.json becomes
                        // CUSTOMTILE5.
                        String tileName = tileFile.getName().replace("tile_", "CUSTOMTILE").replace(".json", "");
                        tileSpecs = TileUtils.loadJsonArray(tileFile.getAbsolutePath(), ct);
                        for (int i = 0; i < tileSpecs.length(); i++) {
                            JSONObject tilespec;
                            try {
                                tilespec = tileSpecs.getJSONObject(i);
                                String switchExtra = tilespec.getString("switchExtra");
                                String switchExtraName = tilespec.getString("switchExtraName");

                                // switchExtra must be integer text; Integer.parseInt throws
                                // NumberFormatException otherwise, and the JSONException catch
                                // below does not handle that.
                                DebugLog.log("CQSD", tilespec.getString("switchList") + " " + Integer.parseInt(switchExtra) + " vs " + intent.getAction() + " " + intent.getIntExtra(switchExtraName, -1));
                                if (tilespec.getString("switchList").equals(intent.getAction()) && intent.getIntExtra(switchExtraName, -1) == Integer.parseInt(switchExtra)) {
                                    specIndex = i;
                                    DebugLog.log("CQSD", "Setting up tile to action " + specIndex);
                                    DebugLog.log("CQS9", "Create legacy tile 3");
                                    tile = createTile(tileSpecs.getJSONObject(i), tileName);
                                    // registerSwitch is false so this receiver does not register
                                    // itself again while handling its own broadcast.
                                    applyTileSpec(tilespec, getTile(), false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }

        }
    };

    /**
     * Publishes the builder's current contents under the number taken from tileId, for example
     * CUSTOMTILE7 publishes as id 7; an id without digits after the prefix throws
     * NumberFormatException.
     */
    private void publishTileUpdate(CustomTile.Builder builder, String tileId) {
        DebugLog.log("CQSD", "Update CM TileViewHolder Content");
        tile.getIcon();
        DebugLog.log("CQSD", "Icon null2 " + (tile.getIcon() == null));
        CMStatusBarManager.getInstance(appContext).publishTile(Integer.parseInt(tileId.replace("CUSTOMTILE", "")), builder.build());
    }

    /**
     * When a framework Tile target is attached the icon goes to it, otherwise it is stored on the
     * TileState for refreshTileView to publish; the label and state setters follow the same rule.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void setTileIcon(Bitmap icon) {
        if (tile.getTarget() != null) {
            ((Tile) tile.getTarget()).setIcon(Icon.createWithBitmap(icon));
        } else {
            tile.setIcon(icon);
        }
    }

    /**
     * Replaces every receiver tied to tileName's expanded view; each new receiver changes the
     * shared views, expandedStyle and builder and then republishes the tile, so they all act on
     * the one RemoteViews instance built by refreshTileView.
     */
    private void registerRemoteViewReceivers(final RemoteViewFactory factory, final RemoteViews views, final String switchList, final String switchExtra, final CustomTile.RemoteExpandedStyle expandedStyle, final CustomTile.Builder builder, final String tileName) {
        DebugLog.log("CQSD", "SetupRemoteViewReceivers " + switchList);
        // Old receivers for this tile are unregistered first so repeated refreshes do not stack
        // duplicates.
        if (remoteViewReceivers.containsKey(tileName)) {
            for (BroadcastReceiver receiver : remoteViewReceivers.get(tileName)) {
                appContext.unregisterReceiver(receiver);
            }
        }
        // The empty list must be in place before trackRemoteViewReceiver is called, since that
        // method adds to it without checking.
        remoteViewReceivers.put(tileName, new ArrayList<BroadcastReceiver>());
        // switchList here receives the spec's shortClickType from refreshTileView and selects
        // which data source the expanded view listens to.
        if (switchList.equals("battery")) {
            BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, Intent i) {

                    // Each ACTION_BATTERY_CHANGED broadcast refreshes the battery layout and
                    // republishes.
                    factory.updateBatteryView(views, c, false);
                    expandedStyle.setRemoteViews(views);
                    builder.setExpandedStyle(expandedStyle);
                    publishTileUpdate(builder, tileName);
                }

            };
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            appContext.registerReceiver(trackRemoteViewReceiver(tileName, batteryReceiver), batteryFilter);
        } else if (switchList.equals("bbc_weather") || switchList.equals("yahoo_weather")) {
            // Weather data comes back on REMOTE_VIEW_DATA and is written into the views by the
            // factory for the provider named in switchList.
            appContext.registerReceiver(trackRemoteViewReceiver(tileName, new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, Intent i) {
                    DebugLog.log("CQSDW", "Received update broadcast back, processing");

                    factory.updateWeatherFromIntent(i, switchList, views, c);
                    expandedStyle.setRemoteViews(views);
                    builder.setExpandedStyle(expandedStyle);
                    publishTileUpdate(builder, tileName);
                }

            }), new IntentFilter("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_DATA"));
            appContext.registerReceiver(trackRemoteViewReceiver(tileName, new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, Intent i) {
                }

            }), new IntentFilter("com.quinny898.app.customquicksettings.intent.WEATHER"));
        } else if (switchList.equals("camera")) {
            BroadcastReceiver cameraFrameReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, final Intent i) {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            byte[] frame = i.getByteArrayExtra("frame");
                            // The previous frame is recycled before decoding so its pixel memory
                            // is released.
                            if (cameraFrame != null) {
                                cameraFrame.recycle();
                                cameraFrame = null;
                            }
                            cameraFrame = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                            try {
                                // Only a non-null, unrecycled bitmap is set; a RuntimeException
                                // from setting it is ignored so the message and capture button
                                // below are still updated.
                                if (cameraFrame != null && !cameraFrame.isRecycled()) {
                                    views.setImageViewBitmap(R.id.preview, cameraFrame);
                                }
                            } catch (RuntimeException e) {
                            }
                            // Once any frame arrives the status message is cleared and the capture
                            // button is shown.
                            views.setTextViewText(R.id.camera_message, "");
                            views.setViewVisibility(R.id.capture_image, View.VISIBLE);

                            expandedStyle.setRemoteViews(views);
                            builder.setExpandedStyle(expandedStyle);
                            publishTileUpdate(builder, tileName);
                        }
                    });
                    t.run();
                }

            };
            // A camera error replaces the message with the camera_elsewhere string and
            // republishes.
            BroadcastReceiver cameraErrorReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, Intent i) {
                    DebugLog.log("CQSD", "Received camera error");
                    views.setTextViewText(R.id.camera_message, c.getString(R.string.camera_elsewhere));
                    expandedStyle.setRemoteViews(views);
                    builder.setExpandedStyle(expandedStyle);
                    publishTileUpdate(builder, tileName);
                }

            };
            IntentFilter cameraFrameFilter = new IntentFilter("com.quinny898.app.customquicksettings.intent.CAMERA_FRAME");
            IntentFilter cameraErrorFilter = new IntentFilter("com.quinny898.app.customquicksettings.intent.CAMERA_ERROR");

            appContext.registerReceiver(trackRemoteViewReceiver(tileName, cameraFrameReceiver), cameraFrameFilter);
            appContext.registerReceiver(trackRemoteViewReceiver(tileName, cameraErrorReceiver), cameraErrorFilter);
        }
        // The calculator receiver is registered for every tile, whatever switchList is; it passes
        // the pressed "button" extra and the factory's current expression to the factory.
        appContext.registerReceiver(trackRemoteViewReceiver(tileName, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                DebugLog.log("CQSD", "Calc update");
                String input = i.getStringExtra("button");
                factory.handleCalculatorInput(input, factory.expression, views, c, null);
                expandedStyle.setRemoteViews(views);
                builder.setExpandedStyle(expandedStyle);
                publishTileUpdate(builder, tileName);
            }
        }), new IntentFilter(RemoteViewFactory.CALCULATOR_ACTION));
        // REMOTE_VIEW_UPDATE republishes the views exactly as they stand.
        appContext.registerReceiver(trackRemoteViewReceiver(tileName, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                DebugLog.log("CQSD", "Remoteview update");
                expandedStyle.setRemoteViews(views);
                builder.setExpandedStyle(expandedStyle);
                publishTileUpdate(builder, tileName);
            }
        }), new IntentFilter("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_UPDATE"));

    }

    /**
     * Records the receiver under tileName so the next registerRemoteViewReceivers call can
     * unregister it, and returns it for chaining; the list for tileName must already exist or a
     * NullPointerException follows.
     */
    private BroadcastReceiver trackRemoteViewReceiver(String tileName, BroadcastReceiver receiver) {
        remoteViewReceivers.get(tileName).add(receiver);
        return receiver;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void setTileLabel(String label) {
        if (tile.getTarget() != null) {
            ((Tile) tile.getTarget()).setLabel(label);
        } else {
            tile.setLabel(label);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void setTileState(int state) {
        if (tile.getTarget() != null) {
            ((Tile) tile.getTarget()).setState(state);
        } else {
            tile.setState(state);
        }
    }

    /**
     * Returns the shared tile field; the null checks in the live loops and weather tasks go
     * through this method.
     */
    private TileState getTile() {
        return tile;
    }

    /**
     * Publishes the tile according to getSupportLevel: 0 pushes changes to the attached framework
     * Tile, which must be non-null; 1 rebuilds a JSON spec from the tile and broadcasts it; 2
     * publishes a CM custom tile with click intents and, for live specs, an expanded view. Other
     * levels do nothing.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void refreshTileView() {
        int tileType = tile.getSupportLevel(appContext);
        DebugLog.log("CQSD7", tile.getAction());
        DebugLog.log("CQSD7", String.valueOf(tileType));
        if (tileType == 0) {
            ((Tile) tile.getTarget()).updateTile();
        } else if (tileType == 1) {
            JSONObject tilespec = new JSONObject();
            try {
                tilespec.put("label", tile.getLabel());
                // iconType 3 is sent together with the current icon bitmap encoded as a base64 PNG
                // in iconExtra.
                tilespec.put("iconType", 3);
                // greyed is derived back from the state: STATE_INACTIVE gives true and any other
                // state gives false.
                tilespec.put("greyed", tile.getState() == Tile.STATE_INACTIVE);
                tilespec.put("shortClickType", currentSpec.getString("shortClickType"));
                tilespec.put("longClickType", currentSpec.getString("longClickType"));
                tilespec.put("longClickExtra", currentSpec.getString("longClickExtra"));
                // A spec without switchExtra is sent with "-1".
                if (currentSpec.has("switchExtra")) {
                    tilespec.put("switchExtra", currentSpec.getString("switchExtra"));
                } else {
                    tilespec.put("switchExtra", "-1");
                }
                tilespec.put("switchList", currentSpec.getString("switchList"));
                tilespec.put("iconExtra", TileUtils.encodeBitmapToBase64(tile.getIcon(), Bitmap.CompressFormat.PNG, 100));
                TileUtils.sendTileBroadcast(tilespec, tile.getAction(), appContext, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (tileType == 2) {
            // Normalises the action to a CUSTOMTILE id, for example tile_3.json gives 3 and then
            // CUSTOMTILE3, while CUSTOMTILE3 stays as it is.
            String tilename = tile.getAction().replace("tile_", "").replace(".json", "");
            if (!tilename.startsWith("CUSTOMTILE")) {
                tilename = "CUSTOMTILE" + tilename;
            }
            Intent tileClick = new Intent("com.quinny898.app.customquicksettings.intent.TILE_CLICK").putExtra("tileId", tile.getAction());
            Intent tileLongClick = new Intent("com.quinny898.app.customquicksettings.intent.TILE_LONG_CLICK").putExtra("tileId", tile.getAction());
            // Both PendingIntents use the tile number as request code, but their actions differ,
            // so they stay distinct; FLAG_UPDATE_CURRENT refreshes the tileId extra of an existing
            // one.
            PendingIntent piClick = PendingIntent.getBroadcast(this, Integer.parseInt(tilename.replace("CUSTOMTILE", "")), tileClick, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent piLongClick = PendingIntent.getBroadcast(this, Integer.parseInt(tilename.replace("CUSTOMTILE", "")), tileLongClick, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap b = tile.getIcon();
            DebugLog.log("CQSD", "Icon null " + (tile.getIcon() == null));
            CustomTile.Builder builder = new CustomTile.Builder(this)
                    .setOnLongClickIntent(piLongClick)
                    .setOnClickIntent(piClick)
                    .shouldCollapsePanel(false).setLabel(tile.getLabel().toString())
                    .setIcon(b);
            CustomTile.RemoteExpandedStyle expandedStyle;
            try {
                // Only live switch lists whose short-click type is not calculator get an expanded
                // view, and the short-click type picks the layout.
                if (currentSpec.getString("switchList").startsWith("live") && !currentSpec.getString("shortClickType").equals("calculator")) {
                    final RemoteViewFactory factory = new RemoteViewFactory(appContext);
                    DebugLog.log("CQSD", "SwitchList " + currentSpec.getString("switchList"));
                    DebugLog.log("CQSD", "SwitchListEx " + currentSpec.getString("switchExtraName"));
                    RemoteViews views = factory.buildRemoteViews(currentSpec.getString("shortClickType"), appContext, currentSpec.getString("switchExtra"), true);
                    DebugLog.log("CQSD", "RemoteView " + (views == null));
                    expandedStyle = new CustomTile.RemoteExpandedStyle();
                    expandedStyle.setRemoteViews(views);
                    registerRemoteViewReceivers(
                            factory, views, currentSpec.getString("shortClickType"), currentSpec.getString("switchExtra"), expandedStyle, builder, tilename);
                    builder.setExpandedStyle(expandedStyle);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The tile number must parse as an int, as in publishTileUpdate.
            CMStatusBarManager.getInstance(appContext).publishTile(Integer.parseInt(tilename.replace("CUSTOMTILE", "")), builder.build());
        }
    }

    // SPECINDEX = THE CURRENT TILE INDEX IN YOUR LIST (STARTING FROM TOP AT 0)
    public void cycleTile() {
        // Runs only once a tile file has been loaded; the index is then advanced under this tile's
        // file path.
        if (tileSpecs != null) {

            // Builds the file path from the action, for example CUSTOMTILE4 becomes the files
            // directory plus tile_4.json.
            String tileKey = TileUtils.getFilesDirPath(appContext)
                    + tile.getAction().replace("CUSTOMTILE", "tile_");
            if (!tileKey.endsWith(".json")) {
                tileKey = tileKey + ".json";
            }
            tileSpecs = TileUtils.loadJsonArray(tileKey, appContext);
            // Resumes from the index last stored for this path, otherwise from the current
            // specIndex.
            if (tileIndexes != null && tileIndexes.containsKey(tileKey)) {
                specIndex = tileIndexes.get(tileKey);
            }

            // Advances and wraps; with three specs, index 2 becomes 3 and then 0.
            specIndex++;
            if (specIndex >= tileSpecs.length()) {
                specIndex = 0;
            }
            if (tileIndexes == null) {
                tileIndexes = new HashMap<String, Integer>();
            }
            tileIndexes.put(tileKey, specIndex);
            DebugLog.log("CQS10", String.valueOf(tileSpecs));
            DebugLog.log("CQS10", String.valueOf(currentSpec));
            DebugLog.log("CQS10", String.valueOf(specIndex));
            try {
                DebugLog.log("CQS10", String.valueOf(tileSpecs.getJSONObject(specIndex)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DebugLog.log("CQS10", tile.getAction());
        }

        // With a spec selected, a tap during the pending window runs the long-click action;
        // otherwise a spec with a long-click type waits 200 ms before running the short click, so
        // a second tap can turn into a long click, and a spec without one runs the short click at
        // once.
        if (currentSpec != null) {
            try {
                DebugLog.log("CQSD", currentSpec.getString("shortClickType") + ": " + currentSpec.getString("shortClickExtra"));
                DebugLog.log("CQSD", currentSpec.getString("longClickType") + ": " + currentSpec.getString("longClickExtra"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (longClickPending) {
                    runLongClick();
                } else {
                    if (!currentSpec.getString("longClickType").isEmpty()) {
                        longClickPending = true;
                        // With an interval equal to the total duration, onFinish fires once after
                        // 200 ms and onTick has nothing to do.
                        new CountDownTimer(200, 200) {

                            @Override
                            public void onTick(long remainingTime) {
                            }

                            @Override
                            public void onFinish() {
                                // The flag is cleared before the short click so a later tap opens
                                // a new window.
                                longClickPending = false;
                                // startTile reapplies the current spec and marks the tile active
                                // only when runShortClick reports true.
                                if (runShortClick()) {
                                    startTile(Tile.STATE_ACTIVE);
                                }
                            }

                        }.start();
                    } else if (runShortClick()) {
                        startTile(Tile.STATE_ACTIVE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            if (runShortClick()) {
                startTile(Tile.STATE_ACTIVE);
            }
        }
    }

    /**
     * Rereads the tile file from disk, makes the spec at specIndex current, applies it with switch
     * registration, and then sets the given state; any exception, such as a missing file or an
     * index past the end, is logged and only the state is set.
     */
    public void startTile(int state) {
        TileState tileP = getTile();
        // Turns the action into a file name, for example CUSTOMTILE2 becomes tile_2.json.
        String tileName = tileP.getAction().replace("CUSTOMTILE", "tile_");

        if (!tileName.endsWith(".json")) {
            tileName = tileName + ".json";
        }

        String tileKey = TileUtils.getFilesDirPath(appContext) + tileName;

        try {
            String content = TileUtils.readFileText(tileKey);
            tileSpecs = new JSONArray(content);
            currentSpec = tileSpecs.getJSONObject(specIndex);
            applyTileSpec(currentSpec, tileP, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after applyTileSpec has already called refreshTileView, so this state reaches the
        // display on the next refresh.
        setTileState(state);
    }

    /**
     * Chooses the spec that matches the current system switch state: for each spec, the value from
     * BatteryIconResolver.getSwitchState is compared with the spec's integer switchExtra, and the
     * last match wins. Example: specs with switchExtra 0 and 1 and a current state of 1 give index
     * 1. With no match, specIndex keeps its previous value; the chosen spec is then applied with
     * switch registration.
     */
    public void loadSwitchIndex(Context context) {
        if (tileSpecs != null) {
            for (int i = 0; i < tileSpecs.length(); i++) {
                JSONObject tilespec;
                try {
                    tilespec = tileSpecs.getJSONObject(i);
                    BatteryIconResolver.checkSwitch(tilespec.getString("switchList"), context);
                    int switchExtra = tilespec.getInt("switchExtra");
                    int current = BatteryIconResolver.getSwitchState(tilespec.getString("switchList"), context);
                    DebugLog.log("CQSD2", tilespec.getString("switchList") + " " + switchExtra + " vs " + current + " name " + tilespec.getString("label"));
                    if (switchExtra == current) {
                        specIndex = i;
                    }
                } catch (JSONException e) {
                    // A spec whose switchExtra is not an integer, or a setting that does not
                    // exist, is logged and skipped.
                    e.printStackTrace();
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
            try {
                DebugLog.log("CQSD2", "Setting up item " + specIndex);
                applyTileSpec(tileSpecs.getJSONObject(specIndex), getTile(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches current weather in the background for the location given by currentSpec's
     * switchExtra and, back on the main thread, shows the temperature and a condition icon, or an
     * error label and a fixed icon when no data has ever been fetched.
     */
    private class BbcWeatherTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            WeatherClient client = new WeatherClient();
            try {
                // switchExtra is read as a JSON int and turned back into text, so it must be
                // numeric in the spec.
                WeatherClient.CurrentWeather data = client.getCurrentWeather(String.valueOf(currentSpec.getInt("switchExtra")));

                // A null result keeps the older weatherData and only marks it stale.
                if (data != null) {
                    weatherData = data;

                } else {
                    weatherStale = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onPostExecute(Void result) {
            if (getTile() != null) {

                if (weatherData != null) {
                    // The w_fahrenheit flag is read from the app's default preferences file, named
                    // after the package with _preferences appended, and selects the
                    // temperatureInParentheses field instead of temperature.
                    if (appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("w_fahrenheit", false)) {
                        setTileLabel(((WeatherClient.CurrentWeather) weatherData).temperatureInParentheses + (weatherStale ? " \uD83D\uDD04" : ""));
                    } else {
                        setTileLabel(((WeatherClient.CurrentWeather) weatherData).temperature + (weatherStale ? " \uD83D\uDD04" : ""));
                    }
                    // The icon depends on the reported condition and on whether it is night time.
                    Drawable drawable = getDrawable(WeatherClient.getWeatherIconRes(((WeatherClient.CurrentWeather) weatherData).condition, WeatherClient.isNightTime()));
                    setTileIcon(TileUtils.drawableToBitmap(drawable));
                    setTileState(Tile.STATE_ACTIVE);
                    refreshTileView();
                } else {
                    // Reached only when no fetch has ever succeeded, since a failed fetch leaves
                    // earlier data in place.
                    setTileLabel(getString(R.string.weather_error));
                    setTileIcon(TileUtils.drawableToBitmap(getDrawable(R.drawable.weather_bbc_33)));
                    setTileState(Tile.STATE_ACTIVE);
                    refreshTileView();
                }
            }
        }

    }

    /**
     * Same flow as BbcWeatherTask for the other provider, except that the Fahrenheit preference
     * goes into the request and a result counts only when its current part is present.
     */
    private class YahooWeatherTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            WeatherService client = new WeatherService();
            try {
                WeatherService.WeatherData data = client.getWeather(String.valueOf(currentSpec.getInt("switchExtra")), appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("w_fahrenheit", false));

                if (data != null && data.current != null) {
                    weatherData = data.current;
                } else {
                    weatherStale = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onPostExecute(Void result) {
            if (getTile() != null) {

                if (weatherData != null) {
                    setTileLabel(((WeatherService.CurrentWeather) weatherData).temperature + (weatherStale ? " \uD83D\uDD04" : ""));
                    // The condition code must be integer text or Integer.parseInt throws
                    // NumberFormatException.
                    Drawable drawable = getResources().getDrawable(WeatherService.weatherIcon(Integer.parseInt(((WeatherService.CurrentWeather) weatherData).code),
                            WeatherClient.isNightTime()));
                    setTileIcon(TileUtils.drawableToBitmap(drawable));
                    setTileState(Tile.STATE_ACTIVE);
                    refreshTileView();
                } else {
                    setTileLabel(getString(R.string.weather_error));
                    setTileIcon(TileUtils.drawableToBitmap(getDrawable(R.drawable.weather_bbc_33)));
                    setTileState(Tile.STATE_ACTIVE);
                    refreshTileView();
                }
            }
        }

    }

    /**
     * Starts the live refresh for a tile, chosen by switchExtraName: timed loops for cpu, ram and
     * storage, a battery broadcast receiver, or a weather fetch. The spec used is always the first
     * entry of the tile's file. Each loop or receiver points tile and currentSpec back to its
     * captured tile and spec before updating, because other handlers change those shared fields in
     * between.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void startTileUpdates(final String switchExtraName, final TileState tileP, final boolean greyed) throws JSONException {
        DebugLog.log("CQSD5", TileUtils.getFilesDirPath(appContext) + tileP.getAction().replace("CUSTOMTILE", "tile_").replace(".json", "") + ".json");
        DebugLog.log("CQSD5", TileUtils.loadJsonArray(TileUtils.getFilesDirPath(appContext) + tileP.getAction().replace("CUSTOMTILE", "tile_") + ".json", appContext).toString());
        final JSONObject tileSpec = TileUtils.loadJsonArray(TileUtils.getFilesDirPath(appContext) + tileP.getAction().replace("CUSTOMTILE", "tile_") + ".json", appContext).getJSONObject(0);

        weatherFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/weathericons-regular-font.ttf");
        // With an existing handler, pending messages with what 0 are removed and the cpu, ram and
        // external storage flags are cleared so their loops can start again.
        if (handler != null) {
            handler.removeMessages(0);
            cpuRunning = ramRunning = externalStorageRunning = false;
            refreshCounter++;
        } else {
            handler = new Handler();
        }
        // Every 5 s reads cpu0's current frequency in kHz and shows it in MHz, for example 1804800
        // becomes 1804.8 and then 1804Mhz; if the read fails the label keeps the cpu_error text.
        if (switchExtraName.equals("cpu")) {
            final int counter = refreshCounter;
            if (!cpuRunning) {
                cpuRunning = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.N)
                    public void run() {
                        tile = tileP;
                        currentSpec = tileSpec;
                        RandomAccessFile reader;

                        String cpuFreq = appContext.getString(R.string.cpu_error);

                        try {
                            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
                            cpuFreq = reader.readLine();
                            int mhz = (int) (Double.parseDouble(cpuFreq) / 1000.0);
                            cpuFreq = Integer.toString(mhz) + "Mhz";
                            reader.close();
                        } catch (IOException ignored) {
                        }

                        DebugLog.log("CQSD2", "CPU: " + counter + " vs " + refreshCounter);

                        if (getTile() != null) {
                            // The loop reschedules itself only while a tile exists, so it stops
                            // once tile becomes null.
                            handler.postDelayed(this, 5000);
                            setTileLabel(cpuFreq);
                            if (greyed) {
                                setTileState(Tile.STATE_INACTIVE);
                            } else {
                                setTileState(Tile.STATE_ACTIVE);
                            }
                            refreshTileView();
                        }
                    }
                }, 5000);
            }
        } else if (switchExtraName.equals("ram")) {
            final int counter = refreshCounter;
            if (!ramRunning) {
                ramRunning = true;
                handler.postDelayed(new Runnable() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.N)
                    public void run() {
                        tile = tileP;
                        currentSpec = tileSpec;
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                        activityManager.getMemoryInfo(mi);
                        // Free memory in bytes is shown in MB and truncated, for example
                        // 2147483648 bytes becomes 2048 MB free.
                        double availableBytes = mi.availMem;
                        double totalMemory = mi.totalMem;
                        double usedMemory = totalMemory - availableBytes;
                        double availableMb = availableBytes / (1024 * 1024);

                        DebugLog.log("CQSD2", "RAM: " + counter + " vs " + refreshCounter);

                        if (getTile() != null) {
                            handler.postDelayed(this, 1000);
                            setTileLabel(appContext.getString(R.string.mb_free, (int) availableMb));
                            if (greyed) {
                                setTileState(Tile.STATE_INACTIVE);
                            } else {
                                setTileState(Tile.STATE_ACTIVE);
                            }
                            refreshTileView();
                        }
                    }

                }, 1000);
            }
        } else if (switchExtraName.equals("internal_storage")) {
            // A new local Handler shadows the field here, so the removeMessages call above does
            // not affect this loop.
            final Handler handler = new Handler();
            final int counter = refreshCounter;
            if (!storageRunning) {
                storageRunning = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.N)
                    public void run() {
                        tile = tileP;
                        currentSpec = tileSpec;

                        // The number from TileUtils.getFreeInternalMb is formatted with the
                        // mb_free string every second.
                        long availableSpace = TileUtils.getFreeInternalMb();
                        DebugLog.log("CQSD2", "IS: " + counter + " vs " + refreshCounter);
                        if (getTile() != null) {
                            handler.postDelayed(this, 1000);
                            setTileLabel(appContext.getString(R.string.mb_free, (int) availableSpace));
                            if (greyed) {
                                setTileState(Tile.STATE_INACTIVE);
                            } else {
                                setTileState(Tile.STATE_ACTIVE);
                            }
                            refreshTileView();
                        }
                    }
                }, 1000);
            }
        } else if (switchExtraName.equals("external_storage")) {
            final int counter = refreshCounter;
            if (!externalStorageRunning) {
                externalStorageRunning = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tile = tileP;
                        currentSpec = tileSpec;
                        // Same one-second loop on the shared handler, using
                        // TileUtils.getFreeExternalMb.
                        long availableSpace = TileUtils.getFreeExternalMb();
                        DebugLog.log("CQSD2", "ES: " + counter + " vs " + refreshCounter);
                        if (getTile() != null) {
                            handler.postDelayed(this, 1000);
                            setTileLabel(appContext.getString(R.string.mb_free, (int) availableSpace));
                            if (greyed) {
                                setTileState(Tile.STATE_INACTIVE);
                            } else {
                                setTileState(Tile.STATE_ACTIVE);
                            }
                            refreshTileView();
                        }
                    }
                }, 1000);
            }
        } else if (switchExtraName.equals("battery")) {

            // Shows the battery percentage and a matching icon on each ACTION_BATTERY_CHANGED
            // broadcast; the receiver unregisters itself once tile is null.
            BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
                @Override
                @TargetApi(Build.VERSION_CODES.N)
                public void onReceive(Context ctxt, Intent intent) {
                    tile = tileP;
                    currentSpec = tileSpec;

                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int percentage = -1;
                    if (level >= 0 && scale > 0) {
                        // Level over scale, truncated, for example level 45 of scale 50 gives 90;
                        // missing extras leave -1, shown as -1%.
                        percentage = (int) (((double) level / (double) scale) * 100.0);
                    }

                    DebugLog.log("CQSD", "onReceive " + ((double) (level) / (double) scale));

                    if (getTile() != null) {
                        setTileLabel(percentage + "%");
                        setTileIcon(BatteryIconResolver.getBatteryIcon(ctxt, percentage, isCharging));

                        if (greyed) {
                            setTileState(Tile.STATE_INACTIVE);
                        } else {
                            setTileState(Tile.STATE_ACTIVE);
                        }
                        refreshTileView();
                    } else {
                        unregisterReceiver(this);
                    }
                }
            };
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Any earlier receiver for the same action is unregistered first so the tile has a
            // single battery listener.
            if (batteryReceivers.containsKey(tileP.getAction())) {
                appContext.unregisterReceiver(batteryReceivers.get(tileP.getAction()));
            }
            batteryReceivers.put(tileP.getAction(), batteryReceiver);
            appContext.registerReceiver(batteryReceiver, batteryFilter);
        } else if (switchExtraName.equals("bbc_weather")) {
            DebugLog.log("CQSDW", "Get Weather");
            // Cached data from this provider is shown at once, and the fetch started below
            // replaces it when it finishes.
            if (weatherData != null && weatherData instanceof WeatherClient.CurrentWeather) {
                tile = tileP;
                currentSpec = tileSpec;
                if (appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("w_fahrenheit", false)) {
                    setTileLabel(((WeatherClient.CurrentWeather) weatherData).temperatureInParentheses + (weatherStale ? " \uD83D\uDD04" : ""));
                } else {
                    setTileLabel(((WeatherClient.CurrentWeather) weatherData).temperature + (weatherStale ? " \uD83D\uDD04" : ""));
                }
                Drawable drawable = getDrawable(WeatherClient.getWeatherIconRes(((WeatherClient.CurrentWeather) weatherData).condition, WeatherClient.isNightTime()));
                setTileIcon(TileUtils.drawableToBitmap(drawable));
                setTileState(Tile.STATE_ACTIVE);
                refreshTileView();
            }
            new BbcWeatherTask().execute();
        } else if (switchExtraName.equals("yahoo_weather")) {
            DebugLog.log("CQSDW", "Get Weather");
            if (weatherData != null && weatherData instanceof WeatherService.CurrentWeather) {
                tile = tileP;
                currentSpec = tileSpec;
                setTileLabel(((WeatherService.CurrentWeather) weatherData).temperature + (weatherStale ? " \uD83D\uDD04" : ""));
                Drawable drawable = getResources().getDrawable(WeatherService.weatherIcon(Integer.parseInt(((WeatherService.CurrentWeather) weatherData).code),
                        WeatherClient.isNightTime()));
                setTileIcon(TileUtils.drawableToBitmap(drawable));
                setTileState(Tile.STATE_ACTIVE);
                refreshTileView();
            }
            new YahooWeatherTask().execute();
        }
    }

    /**
     * Sets label, icon and state from a spec, with greyed true giving STATE_INACTIVE. Non-live
     * specs with a non-empty switchList register switchReceiver for that list when registerSwitch
     * is true; live specs start updates named by switchExtraName. The tile parameter reaches only
     * startTileUpdates, since the setters act on the tile field, so callers assign the field
     * first.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void applyTileSpec(JSONObject tilespec, TileState tile, boolean registerSwitch) {
        try {
            setTileLabel(tilespec.getString("label"));
            setTileIcon(TileUtils.drawableToBitmap(TileUtils.loadTileIcon(tilespec.getInt("iconType"), tilespec.getString("iconExtra"), appContext, tilespec.getBoolean("greyed"))));
            if (tilespec.getBoolean("greyed")) {
                setTileState(Tile.STATE_INACTIVE);
            } else {
                setTileState(Tile.STATE_ACTIVE);
            }

            if (!tilespec.getString("switchList").startsWith("live")) {
                String switchList = tilespec.getString("switchList");
                if (!switchList.isEmpty() && registerSwitch) {
                    DebugLog.log("CQSD2", "Registering " + switchList);
                    ReceiverRegistrar.registerReceiver(appContext, switchReceiver, switchList);

                    // The screenshot watcher starts alongside every switch receiver registration.
                    screenshotObserver.startWatching();
                }
            } else {
                startTileUpdates(tilespec.getString("switchExtraName"), tile, tilespec.getBoolean("greyed"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, so whatever was set before the failure is still
        // published.
        refreshTileView();
    }

    /**
     * Tries TileUtils.launchAction with the short-click type, extra and switchExtra, and falls
     * back to BatteryIconResolver.performAction only when that returns false; the result is that
     * of performAction, so a click handled by launchAction returns false and callers do not
     * restart the tile.
     */
    public boolean runShortClick() {
        if (currentSpec != null) {
            try {
                String shortClick = currentSpec.getString("shortClickType");
                String shortClickExtra = currentSpec.getString("shortClickExtra");
                String switchExtra = String.valueOf(currentSpec.getInt("switchExtra"));
                if (!TileUtils.launchAction(appContext, shortClick, shortClickExtra, switchExtra)) {
                    return BatteryIconResolver.performAction(shortClick, shortClickExtra, appContext);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                currentSpec.getString("switchList").startsWith("live");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same as runShortClick, using the long-click fields.
     */
    public boolean runLongClick() {
        if (currentSpec != null) {
            DebugLog.log("CQSD", "Double tap!");
            try {
                String longClick = currentSpec.getString("longClickType");
                String longClickExtra = currentSpec.getString("longClickExtra");
                String switchExtra = String.valueOf(currentSpec.getInt("switchExtra"));
                if (!TileUtils.launchAction(appContext, longClick, longClickExtra, switchExtra)) {
                    return BatteryIconResolver.performAction(longClick, longClickExtra, appContext);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * New receiver instances are created on each call, but only the first call registers them.
     */
    public void registerTileReceivers() {
        BroadcastReceiver tileClick = new TileClickReceiver();
        BroadcastReceiver tileLongClick = new TileLongClickReceiver();
        if (!receiversRegistered) {
            DebugLog.log("CQSS", "REGISTERING");
            // Passing the TILE_CLICK permission means only senders that hold it are delivered, and
            // the null scheduler runs onReceive on the main thread.
            registerReceiver(tileClick, new IntentFilter("com.quinny898.app.customquicksettings.intent.TILE_CLICK"), "com.quinny898.app.customquicksettings.permission.TILE_CLICK", null);
            registerReceiver(tileLongClick, new IntentFilter("com.quinny898.app.customquicksettings.intent.TILE_LONG_CLICK"), "com.quinny898.app.customquicksettings.permission.TILE_CLICK", null);
            receiversRegistered = true;
        }

    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * On a tap, loads the tile file, makes the spec at the stored index current, stores the next
     * index with wrap-around, shows the next spec, and then runs the tap logic in cycleTile.
     * Example: with two specs and stored index 0, spec 0 becomes currentSpec, 1 is stored, spec 1
     * is displayed, and spec 0's actions run.
     */
    public class TileClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.log("CQSS", "RECEIVED");
            DebugLog.log("CQSS", intent.toString());

            TileUtils.dumpIntentExtras(intent, "CQSS");

            String tileId = intent.getStringExtra("tileId");

            // For example CUSTOMTILE2 maps to the files directory plus tile_2.json.
            String tilePath = TileUtils.getFilesDirPath(context) + tileId.replace("CUSTOMTILE", "tile_") + ".json";


            if (tileIndexes == null) {
                tileIndexes = new HashMap<String, Integer>();
            }
            // A tile seen for the first time starts at index 0.
            if (tileIndexes.containsKey(tileId)) {
                specIndex = tileIndexes.get(tileId);
            } else {
                specIndex = 0;
            }

            DebugLog.log("CQSS", "Filename " + tilePath);
            DebugLog.log("CQSS", "Tilespec " + tileId);
            DebugLog.log("CQSS", "Map " + tileIndexes.toString());

            tileSpecs = TileUtils.loadJsonArray(tilePath, context);
            try {
                currentSpec = tileSpecs.getJSONObject(specIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Advance to the next spec in the list, wrapping around at the end
            if (specIndex + 1 >= tileSpecs.length()) {
                // For example with three specs and index 2, index 0 is stored and spec 0 is
                // displayed.
                tileIndexes.put(tileId, 0);
                try {
                    DebugLog.log("CQS9", "Create legacy tile 1");
                    tile = createTile(tileSpecs.getJSONObject(0), tileId);
                    applyTileSpec(tileSpecs.getJSONObject(0), tile, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                tileIndexes.put(tileId, specIndex + 1);
                try {
                    DebugLog.log("CQS9", "Create legacy tile 2");
                    tile = createTile(tileSpecs.getJSONObject(specIndex + 1), tileId);
                    applyTileSpec(tileSpecs.getJSONObject(specIndex + 1), tile, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // currentSpec still holds the spec from before the advance, so the actions run are
            // those of the spec shown before this tap.
            cycleTile();
            refreshTileView();

        }

    }

    /**
     * Loads the stored index for the tile, keeping the previous specIndex when none is stored, and
     * runs the long-click action at once without the 200 ms window used by cycleTile.
     */
    public class TileLongClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.log("CQSS", "RECEIVED");
            DebugLog.log("CQSS", intent.toString());

            TileUtils.dumpIntentExtras(intent, "CQSS");

            String tileId = intent.getStringExtra("tileId");

            String tilePath = TileUtils.getFilesDirPath(context) + tileId.replace("CUSTOMTILE", "tile_") + ".json";


            if (tileIndexes == null) {
                tileIndexes = new HashMap<String, Integer>();
            }
            if (tileIndexes.containsKey(tileId)) {
                specIndex = tileIndexes.get(tileId);
            }

            DebugLog.log("CQSS", "Filename " + tilePath);

            tileSpecs = TileUtils.loadJsonArray(tilePath, context);
            try {
                currentSpec = tileSpecs.getJSONObject(specIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            runLongClick();

        }

    }

    /**
     * Sets the context, registers receivers, enters the foreground with a notification and, on
     * first start, replays TILE_ADDED for every tile file.
     */
    @Override
    public void onCreate() {
        appContext = this;
        DebugLog.log("CQSS", "onCreate");
        registerTileReceivers();
        // TILE_UPDATE calls registerTileReceivers again, which does nothing once the receivers are
        // registered.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                registerTileReceivers();
            }
        }, new IntentFilter("com.quinny898.app.customquicksettings.intent.TILE_UPDATE"));

        // TILE_ADDED builds the tile from spec 0 but takes currentSpec from the stored index, then
        // loadSwitchIndex applies the spec that matches the current system state.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ct, Intent i) {
                String tileKey = i.getStringExtra("tilespec");
                String tilePath = TileUtils.getFilesDirPath(ct) + tileKey.replace("CUSTOMTILE", "tile_") + ".json";


                if (tileIndexes == null) {
                    tileIndexes = new HashMap<String, Integer>();
                }
                if (tileIndexes.containsKey(tileKey)) {
                    specIndex = tileIndexes.get(tileKey);
                }

                DebugLog.log("CQSS", "Filename " + tilePath);

                tileSpecs = TileUtils.loadJsonArray(tilePath, ct);
                try {
                    DebugLog.log("CQS9", "Create legacy tile 4");
                    tile = createTile(tileSpecs.getJSONObject(0), tileKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    currentSpec = tileSpecs.getJSONObject(specIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadSwitchIndex(ct);
            }
        }, new IntentFilter("com.quinny898.app.customquicksettings.intent.TILE_ADDED"));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                appContext, "service_channel");
        builder.setContentTitle("CQS");
        builder.setSmallIcon(R.drawable.settings);
        builder.setContentText("Tap to disable notification (it's free)");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, so the channel is created only there,
        // with minimum importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("service_channel", getString(R.string.service_channel), NotificationManager.IMPORTANCE_MIN));
        Notification notification = builder.build();
        // The same id 2 is used for notify and startForeground, so a single notification
        // represents the service.
        notificationManager.notify(2, notification);
        startForeground(2, notification);
        // The TILE_ADDED receiver is registered above, before these broadcasts are sent, so each
        // one is handled.
        if (firstStart) {
            DebugLog.log("CQSS", "onTileListUpdate");

            File tilesDir = new File(TileUtils.getFilesDirPath(appContext));

            File[] tileFiles = tilesDir.listFiles();

            DebugLog.log("CQSS", tilesDir.getAbsolutePath());

            if (tileFiles != null && tileFiles.length >= 1) {
                for (File tileFile : tileFiles) {
                    if (tileFile.getName().startsWith("tile_")) {
                        // For example tile_3.json gives CUSTOMTILE3.
                        String tileId = tileFile.getName().replace("tile_", "CUSTOMTILE").replace(".json", "");
                        appContext.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_ADDED").putExtra("tilespec", tileId));
                    }
                }
            }
            firstStart = false;
        }
    }
}
