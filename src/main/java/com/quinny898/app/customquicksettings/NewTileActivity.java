/*
 * Creates or edits one stored Tile and publishes it as a custom quick-settings tile. setup() finds
 * the tile, either loaded by id in edit mode or built fresh. It then draws a live preview and
 * attaches a preference fragment. That fragment's dialogs, picker activities and permission
 * requests all write into the shared tile field, and their results come back through
 * onActivityResult and onRequestPermissionsResult. The floating button saves the tile, may append
 * its spec to the secure sysui_qs_tiles setting with a su-shell fallback, and sends a broadcast
 * built from the tile's title, icon and press intents.
 */
package com.quinny898.app.customquicksettings;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.chainfire.libsuperuser.Shell;

import com.quinny898.app.customquicksettings.activities.AddRemoveLegacyTileActivity;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Extends the platform Activity, so the framework Toolbar, action bar and fragment manager are
 * used throughout.
 */
public class NewTileActivity extends Activity{
    private Toolbar toolbar;
    /**
     * The record being edited; dialog callbacks, picker results and the fragment's preferences all
     * change this instance, and it is only persisted when the floating button calls save(). In
     * edit mode it stays null when no stored tile has the requested id.
     */
    Tile tile;
    /**
     * Static so the static loadAppIcons task, which has no outer instance, can show and dismiss
     * the same loading dialog that intentPickerDialog and loadPackages use.
     */
    private static MaterialDialog loadingDialog;
    private TextView previewTitle;
    private ImageView previewIcon;
    /**
     * mSelected, mShortClick and mDesc hold a toggle choice parked while the camera permission
     * request is pending; onRequestPermissionsResult applies them once the permission is granted.
     */
    private int mSelected;
    private boolean mShortClick;
    private CharSequence mDesc;
    /**
     * Set when the circular reveal finishes; any later run of the shared-element callback then
     * plays the reveal through ReverseInterpolator.
     */
    boolean hasRun=false;
    private View circle;
    String launchOther;
    String rootToggles;
    private static final String BROADCAST_TILE_IDENTIFIER = "com.kcoppock.CUSTOMTILE2";
    /**
     * Written to sysui_qs_tiles when that secure setting has no value, so the custom tile always
     * has a list to be appended to.
     */
    String defTiles = "wifi,bt,inversion,dnd,cell,airplane,rotation,flashlight,location,cast,hotspot";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // New tiles on a launch not flagged as rooted first go through
            // AddRemoveLegacyTileActivity under request code 6. onActivityResult then calls
            // setup() on RESULT_OK and finishes otherwise. Editing, or a rooted launch, builds the
            // screen at once.
            if(!getIntent().getBooleanExtra("edit", false)&&!isRooted()) {
                startActivityForResult(new Intent(this, AddRemoveLegacyTileActivity.class).putExtra("id", getIntent().getIntExtra("id", 0)), 6);
            }else{
                try{
                    setup();
                }catch(RuntimeException e){
                    // A RuntimeException from setup() relaunches this activity with the same
                    // extras only if tile had already been assigned. If tile is still null, the
                    // activity just finishes. An example is an edit id that matched no stored
                    // tile, which makes setup() fail at tile.getTitle().
                    if(tile!=null) {
                        startActivity(new Intent(NewTileActivity.this, NewTileActivity.class).putExtras(getIntent().getExtras()));
                    }
                    finish();
                }
            }
    }

    /**
     * Builds the whole screen and must run before anything reads tile. The order is: resolve tile,
     * render the preview and theme, wire the shared-element reveal, attach the settings fragment,
     * then hook up the save button.
     */
    private void setup() throws RuntimeException{
        setContentView(R.layout.activity_new_tile);
        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setActionBar(toolbar);
        // Label for the third entry of the press menus; the pro extra chooses which string
        // resource is shown.
        launchOther = getString(R.string.launch_other_p);
        if(getIntent().getBooleanExtra("pro", false)){
            launchOther = getString(R.string.launch_other);
        }
        getActionBar().setHomeAsUpIndicator(getDrawable(R.drawable.close_ab));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if(getIntent().getBooleanExtra("edit", false)){
            List<Tile> tiles = Tile.listAll(Tile.class);
            // Linear search over every stored tile by id; if several share the id, the last match
            // wins.
            for (int x=0; x<tiles.size(); x++){
                    if(tiles.get(x).getTileId()==getIntent().getIntExtra("id", 0)){
                        tile=tiles.get(x);
                    }
                }
            getActionBar().setTitle(getString(R.string.edit_tile));
        }else {
            // A new tile starts from defaults for the requested id, with icon name "plus" and
            // action type "0", the value the press menus write for no action.
            tile = new Tile("Tile", getIntent().getIntExtra("id", 0), "plus", "0", "", "", "", "", "false", "false");
        }
        circle = findViewById(R.id.view);
        previewTitle=(TextView)findViewById(R.id.previewTitle);
        previewIcon=(ImageView)findViewById(R.id.previewIcon);

        previewTitle.setText(tile.getTitle());
        try{
            // Icon strings come in four forms, tried in order: a drawable entry name, a numeric
            // resource id, an installed package name, and Base64 image data. For example, "plus"
            // resolves through getIdentifier. A package name gets 0 there and makes parseInt
            // throw, which sends it to the catch below.
            int id = getResources().getIdentifier(tile.getIcon(), "drawable", getPackageName());
            if(id==0){
                id = Integer.parseInt(tile.getIcon());
            }
            previewIcon.setImageResource(id);
        }catch(NumberFormatException e){
            if(isPackageInstalled(tile.getIcon(), NewTileActivity.this)){
                try {
                    Drawable d =getPackageManager().getApplicationIcon(tile.getIcon());
                    previewIcon.setImageDrawable(d);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }else {
                // Strings that are neither resources nor installed packages are treated as Base64
                // image data. Malformed Base64 makes decode throw and leaves the preview icon
                // unchanged. Bytes that are not an image give a null bitmap.
                try {
                    byte[] bytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    previewIcon.setImageBitmap(bitmap);
                }catch(IllegalArgumentException ignored){
                }
            }
        }

        // The boolean light preference picks the white circle with a black title, or the dark
        // circle with a white title; the same flag later colours the panel background.
        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);

        if(prefs.getBoolean("light", false)) {
            circle.setBackground(getDrawable(R.drawable.circle_white));
            previewTitle.setTextColor(Color.BLACK);
        }
        else {
            circle.setBackground(getDrawable(R.drawable.circle));
            previewTitle.setTextColor(Color.WHITE);
        }

        // These names let a shared-element transition from the launching screen move its icon,
        // title and circle onto these three views.
        previewIcon.setTransitionName("icon");
        previewTitle.setTransitionName("title");
        circle.setTransitionName("circle");

        // viewRoot is the preview panel that the reveal grows across and whose background colour
        // depends on the theme.
        final View viewRoot = findViewById(R.id.preview);

        if(getIntent().getBooleanExtra("edit", false)) {
            setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                    super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);

                    // The reveal centre is the midpoint of the circle's bounds; for example, left
                    // 40 and right 120 give cx 80.
                    int cx = (circle.getLeft() + circle.getRight()) / 2;
                    int cy = (circle.getTop() + circle.getBottom()) / 2;

                    // The end radius is the larger side of viewRoot, e.g. 1080 for a 1080 by 600
                    // panel.
                    int finalRadius = Math.max(viewRoot.getWidth(), viewRoot.getHeight());

                    // create the animator for this view (the start radius is zero)
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(viewRoot, cx, cy, 0, finalRadius);

                    anim.setStartDelay(200);
                    // Once a reveal has completed, ReverseInterpolator makes the same animator run
                    // from full radius back to zero.
                    if(hasRun) {
                        anim.setInterpolator(new ReverseInterpolator());
                    }
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The colour is applied only when the animation starts, after the 200
                            // ms delay, so the panel gets no background from here before the
                            // reveal begins.
                            if (prefs.getBoolean("light", false)) {
                                viewRoot.setBackgroundColor(Color.WHITE);
                            } else {
                                viewRoot.setBackgroundColor(getResources().getColor(R.color.blue_grey_900));
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hasRun = true;
                        }
                    });
                    // start the animation
                    anim.start();
                }
            });
        }else{
            // New tiles skip the reveal and get the themed background straight away.
            if (prefs.getBoolean("light", false)) {
                viewRoot.setBackgroundColor(Color.WHITE);
            } else {
                viewRoot.setBackgroundColor(getResources().getColor(R.color.blue_grey_900));
            }
        }
        // The fragment reads tile and isRooted() through getActivity() in its onCreate, so it is
        // added only after tile is assigned above.
        PreferenceFragment fragment = new settingsFragment();
        getFragmentManager().beginTransaction().add(R.id.list, fragment).commit();
        FloatingActionButton  fab = (FloatingActionButton ) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both intents share the CLICK action and carry their press type and extra plus
                // the common dismiss flags. They are handed to the builder as the click and
                // long-click broadcasts.
                Intent clickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
                clickIntent.putExtra("extra", tile.getExtras());
                clickIntent.putExtra("type", tile.getType());
                clickIntent.putExtra("dismissSysUi", tile.getDismiss_statusbar());
                clickIntent.putExtra("dismissLockscreen", tile.getDismiss_lockscreen());

                final Intent longClickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
                longClickIntent.putExtra("extra", tile.getExtras_long());
                longClickIntent.putExtra("type", tile.getType_long());
                longClickIntent.putExtra("dismissSysUi", tile.getDismiss_statusbar());
                longClickIntent.putExtra("dismissLockscreen", tile.getDismiss_lockscreen());
                // Only new tiles on a rooted launch are appended to the secure tile list here; an
                // IOException from addTile is ignored and saving carries on.
                if(isRooted()&&!getIntent().getBooleanExtra("edit", false)){
                    try {
                        if(!addTile(tile.getTileId())){
                            setResult(9);
                            finish();
                        }
                    } catch (IOException ignored) {
                    }
                }
                // The tile is persisted and the activity starts closing before the broadcast is
                // built. The rest of this handler still runs because finishing is only scheduled
                // by onBackPressed().
                tile.save();
                onBackPressed();
                // The tile key is "CUSTOMTILE" plus the id, the same string addTile wraps in
                // intent(...); id 3 gives "CUSTOMTILE3".
                final BroadcastTileIntentBuilder builder = new BroadcastTileIntentBuilder(NewTileActivity.this, "CUSTOMTILE"+String.valueOf(tile.getTileId()), String.valueOf(tile.getTileId()))
                        .setVisible(true)
                        .setLabel(tile.getTitle());
                // Type "4" (custom toggles) and type "5" (root toggles) may get an icon drawn for
                // the toggle's current state; every other type gets the plain icon.
                if (tile.getType().equals("4")) {
                    // When the toggle listener is set up, the icon is rasterised to PNG bytes. A
                    // resource id feeds Tile.getVectorDrawable, with enabled true only when
                    // getRootToggleState returns 1 for the index stored in extras.
                    if(new BootCompletedReceiver().setupTileListener(tile, NewTileActivity.this)){
                        try {
                            int id = getResources().getIdentifier(tile.getIcon(), "drawable", getPackageName());
                            Drawable d = null;
                            if (id==0) {
                                if(isPackageInstalled(tile.getIcon(), NewTileActivity.this)){
                                    try {
                                        d=getPackageManager().getApplicationIcon(tile.getIcon());
                                        Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                        byte[] by = baos.toByteArray();
                                        builder.setIconByteArray(by);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    id = Integer.parseInt(tile.getIcon());
                                    builder.setIconResource(id);
                                }
                            } else {
                                builder.setIconResource(id); // Assumes icon resource is stored in resources directory
                            }
                            // d stays null unless the icon came from an installed package, so
                            // resource icons, named or numeric, are redrawn through
                            // getVectorDrawable.
                            if(d==null) {
                                boolean enabled = false;
                                // extras holds the toggle index as a decimal string, as
                                // togglesDialog writes it; a parse failure falls to the
                                // NumberFormatException handler below, which tries the icon as
                                // Base64.
                                if (BootCompletedReceiver.getRootToggleState(Integer.parseInt(tile.getExtras()), NewTileActivity.this) == 1) {
                                    enabled = true;
                                }
                                d = Tile.getVectorDrawable(NewTileActivity.this, id, enabled);
                            }
                            Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] by = baos.toByteArray();
                            builder.setIconByteArray(by);
                        }catch(NumberFormatException e){
                            try {
                                builder.setIconByteArray(Base64.decode(tile.getIcon(), Base64.DEFAULT));
                            }catch(IllegalArgumentException ignored){
                            }
                        }catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // setupTileListener returned false: the icon is resolved statically as in
                        // the preview, and result code 8 is set for the caller.
                        try {
                            int id = getResources().getIdentifier(tile.getIcon(), "drawable", getPackageName());
                            if (id==0) {
                                if(isPackageInstalled(tile.getIcon(), NewTileActivity.this)){
                                    try {
                                        Drawable d =getPackageManager().getApplicationIcon(tile.getIcon());
                                        Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                        byte[] by = baos.toByteArray();
                                        builder.setIconByteArray(by);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    id = Integer.parseInt(tile.getIcon());
                                    builder.setIconResource(id);
                                }
                            } else {
                                builder.setIconResource(id); // Assumes icon resource is stored in resources directory
                            }
                        }catch(NumberFormatException e){
                            try {
                                builder.setIconByteArray(Base64.decode(tile.getIcon(), Base64.DEFAULT));
                            }catch(IllegalArgumentException ignored){
                            }
                        }
                        setResult(8);
                    }
                } else if (tile.getType().equals("5")) {
                    // Same rendering as the type "4" branch, but the listener comes from
                    // setupRootTileListener. A named drawable also goes straight to
                    // getVectorDrawable without setIconResource.
                    if(BootCompletedReceiver.setupRootTileListener(tile, NewTileActivity.this)){
                        try {
                            int id = getResources().getIdentifier(tile.getIcon(), "drawable", getPackageName());
                            Drawable d = null;
                            if (id==0) {
                                if(isPackageInstalled(tile.getIcon(), NewTileActivity.this)){
                                    try {
                                        d=getPackageManager().getApplicationIcon(tile.getIcon());
                                        Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                        byte[] by = baos.toByteArray();
                                        builder.setIconByteArray(by);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    id = Integer.parseInt(tile.getIcon());
                                    builder.setIconResource(id);
                                }
                            }
                            if(d==null) {
                                boolean enabled = false;
                                if (BootCompletedReceiver.getRootToggleState(Integer.parseInt(tile.getExtras()), NewTileActivity.this) == 1) {
                                    enabled = true;
                                }
                                d = Tile.getVectorDrawable(NewTileActivity.this, id, enabled);
                            }
                            Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] by = baos.toByteArray();
                            builder.setIconByteArray(by);
                        }catch(NumberFormatException e){
                            try {
                                builder.setIconByteArray(Base64.decode(tile.getIcon(), Base64.DEFAULT));
                            }catch(IllegalArgumentException ignored){
                            }
                        }catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            int id = getResources().getIdentifier(tile.getIcon(), "drawable", getPackageName());
                            if (id==0) {
                                if(isPackageInstalled(tile.getIcon(), NewTileActivity.this)){
                                    try {
                                        Drawable d =getPackageManager().getApplicationIcon(tile.getIcon());
                                        Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                        byte[] by = baos.toByteArray();
                                        builder.setIconByteArray(by);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    id = Integer.parseInt(tile.getIcon());
                                    builder.setIconResource(id);
                                }
                                } else {
                                builder.setIconResource(id); // Assumes icon resource is stored in resources directory
                            }
                        }catch(NumberFormatException e){
                            try {
                                builder.setIconByteArray(Base64.decode(tile.getIcon(), Base64.DEFAULT));
                            }catch(IllegalArgumentException ignored){
                            }
                        }
                        setResult(8);
                    }
                }else{
                    // Any other action type: plain icon resolution in the same order as the
                    // preview.
                    try {
                        int id = getResources().getIdentifier(tile.getIcon(), "drawable", getPackageName());
                        if (id==0) {
                            if(isPackageInstalled(tile.getIcon(), NewTileActivity.this)){
                                try {
                                    Drawable d =getPackageManager().getApplicationIcon(tile.getIcon());
                                    Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    byte[] by = baos.toByteArray();
                                    builder.setIconByteArray(by);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                id = Integer.parseInt(tile.getIcon());
                                builder.setIconResource(id);
                            }
                        } else {
                            builder.setIconResource(id); // Assumes icon resource is stored in resources directory
                        }
                    }catch(NumberFormatException e){
                        // For these types there is one more step: a string that is neither a
                        // resource nor valid Base64 is tried once more as a package name for its
                        // application icon.
                        try {
                            builder.setIconByteArray(Base64.decode(tile.getIcon(), Base64.DEFAULT));
                        }catch(IllegalArgumentException ae) {
                            //Icon is a full icon
                            try {
                                Bitmap b = BootCompletedReceiver.drawableToBitmap(getPackageManager().getApplicationIcon(tile.getIcon()));
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] by = baos.toByteArray();
                                builder.setIconByteArray(by);
                            } catch (PackageManager.NameNotFoundException ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }
                // Both press intents are attached last, and the built intent goes out as an
                // ordinary broadcast.
                sendBroadcast(builder.setOnClickBroadcast(clickIntent)
                        .setOnLongClickBroadcast(longClickIntent)
                        .build());
            }
        });
    }

    /**
     * A package counts as installed when getPackageInfo succeeds; NameNotFoundException maps to
     * false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * The rooted state comes only from the launching intent's root extra; nothing here inspects
     * the device.
     */
    private boolean isRooted(){
        return getIntent().getBooleanExtra("root", false);
    }

    /**
     * Appends this tile to the secure sysui_qs_tiles list directly. When that write is refused or
     * does not read back, it falls back to a su shell on a background thread. For example,
     * "wifi,bt" with id 3 becomes "wifi,bt,intent(CUSTOMTILE3)". Each path shown returns true, and
     * the root write finishes after this method has returned.
     */
    private boolean addTile(final int id) throws IOException {
        // Devices reporting the com.cyanogenmod.android system feature skip the list edit and
        // report success.
        if(getPackageManager().hasSystemFeature("com.cyanogenmod.android")){
            return true;
        }
        // The root shell blocks, so it runs off the main thread.
        Runnable rootAdd = new Runnable() {
            @Override
            public void run() {
                rootAddTile(id);
            }
        };
        try {
            // A missing setting is first seeded with defTiles, so the append below never starts
            // from null. Writing Settings.Secure needs WRITE_SECURE_SETTINGS; without it a
            // SecurityException sends control to the root path.
            if((Settings.Secure.getString(getContentResolver(),
                    "sysui_qs_tiles")) == null) {
                Settings.Secure.putString(getContentResolver(),
                        "sysui_qs_tiles", defTiles);
            }
            String tiles = Settings.Secure.getString(getContentResolver(),
                    "sysui_qs_tiles");
            if(tiles.equals("null")&&!tiles.startsWith("null")){
                return true;
            }
            // append ",intent(" + info + ")" to the tile list.
            String info = "CUSTOMTILE"+id;
            String requiredValue = tiles + ",intent(" + info + ")";
            Settings.Secure.putString(getContentResolver(),
                    "sysui_qs_tiles", tiles + ",intent(" + info + ")");
            // The read-back comparison catches a write that had no effect but did not throw; on a
            // mismatch the root thread repeats the append.
            String value = Settings.Secure.getString(getContentResolver(),
                    "sysui_qs_tiles");
            Log.d("CQS3", value+" vs "+requiredValue);
            if (!value.equals(requiredValue)){
                new Thread(rootAdd).start();
            }
        }catch(java.lang.SecurityException se){
            new Thread(rootAdd).start();
        }
        return true;
    }
    /**
     * Runs on a worker thread and does three things in order. It reads the list through su and
     * writes list plus intent(CUSTOMTILE<id>) with settings put. It reads the list back, and if it
     * still differs, it writes the same command to a plain su process. UI feedback goes through
     * runOnUiThread.
     */
    private void rootAddTile(int id) {
        String info = "CUSTOMTILE"+id;

        List<String> lines = Shell.SU.run("settings get secure sysui_qs_tiles");

        // Null or empty output means the su shell returned nothing; the user gets the R.string.sl
        // toast and the list is left alone.
        if (lines == null || lines.size() == 0) {
            // Bad! The shell died immediately
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(NewTileActivity.this, getString(R.string.sl), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Only the first output line is used as the current list. The new value is wrapped in
            // double quotes because the parentheses in intent(...) would otherwise be shell
            // syntax.
            String tiles=lines.get(0);
            String requiredValue = tiles+",intent(" + info + ")";
            Log.d("CQS3", Shell.SU.run("settings put secure sysui_qs_tiles \""+tiles+",intent(" + info + ")\"").toString());
            String after=Shell.SU.run("settings get secure sysui_qs_tiles").get(0);
            if(!requiredValue.equals(after)){
                try {
                    // Second attempt: the command and exit are written to a su process's stdin,
                    // and its outcome is not read back.
                    Process p = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(p.getOutputStream());
                os.writeBytes("settings put secure sysui_qs_tiles \""+tiles+",intent(" + info + ")\"\n");
                os.writeBytes("exit\n");
                os.flush();
                }catch(IOException e){
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return Settings.System.canWrite(this);
    }

    /**
     * Dispatches on request code, and more than one block can run for a single result.
     * EasyImage.handleActivityResult sees every result so it can pick out its own requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 1 (IconPicker) returns a resource id. The entry name is stored rather than the id,
        // so setup() later resolves it with getIdentifier.
        if(requestCode == 1&&resultCode!=RESULT_CANCELED){
            String name = getResources().getResourceEntryName(data.getIntExtra("id", 0));
            previewIcon.setImageResource(data.getIntExtra("id", 0));
            tile.setIcon(name, true);
        }
        // Codes 2 and 3 return from ACTION_PICK_ACTIVITY with the chosen shortcut creator's
        // intent. It is launched under code 4 for the short press or code 5 for the long press.
        if(requestCode == 2&&data!=null){
            startActivityForResult(data, 4);
        }
        if(requestCode == 3&&data!=null){
            startActivityForResult(data, 5);
        }
        // The shortcut's launch intent is flattened with Parcel.marshall and Base64-encoded so it
        // fits the tile's string extras under type "3". Only the short press also takes the
        // shortcut name as description.
        if((requestCode == 4||requestCode == 5)&&data!=null){
            Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if(intent!=null) {
                String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                Parcel parcel = Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                byte[] bytes = parcel.marshall();
                String encodedIntent = Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT);
                if (requestCode == 4) {
                    tile.setType("3");
                    tile.setExtras(encodedIntent);
                    tile.setDescription(name);
                } else {
                    tile.setType_long("3");
                    tile.setExtras_long(encodedIntent);
                }
            }
        }
        // Code 7 (IconPackPicker) returns a Bitmap in the "icon" extra. It is stored as Base64
        // PNG, the form setup() decodes as its last icon fallback.
        if(requestCode == 7&&resultCode == RESULT_OK){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ((Bitmap) data.getParcelableExtra("icon")).compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] byteImage=bos.toByteArray();
            String encImage = Base64.encodeToString(byteImage, Base64.DEFAULT);
            tile.setIcon(encImage, true);
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
            previewIcon.setImageBitmap(bitmap);
        }
        // Code 6 ends the AddRemoveLegacyTileActivity step started in onCreate.
        if(requestCode==6){
            if(resultCode==Activity.RESULT_OK){
                setup();
            }else{
                finish();
            }
        }
        // Picked images end up in setIcon(File); errors and cancels leave the tile unchanged.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new EasyImage.Callbacks() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source) {
                //Handle the image
                setIcon(imageFile);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource imageSource) {
            }
        });
    }
    /**
     * Lists R.array.animated_tiles. Only a short-press choice is stored, as type "7" with the list
     * index as extras.
     */
    private void systemInfoDialog(final boolean shortClick){
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.items(R.array.animated_tiles);
        dialog.title(getString(R.string.animated_tiles));
        dialog.negativeText(getString(android.R.string.cancel));
        dialog.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                if(shortClick) {
                    tile.setType("7");
                    tile.setExtras(String.valueOf(i));
                    tile.setDescription(charSequence.toString());
                }
            }
        });
        dialog.show();
    }

    /**
     * Decodes the picked file as ARGB_8888. An unreadable file gives null and leaves both tile and
     * preview untouched. Otherwise the bitmap is re-encoded as PNG and stored in Base64.
     */
    private void setIcon(File imageFile){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if(bitmap==null){
            return;
        }
        previewIcon.setImageBitmap(bitmap);
        // Image data saved as byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();
        String encImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        tile.setIcon(encImage, true);
    }

    /**
     * Stores the chosen power option's index under type "6" for the short or the long press.
     */
    private void powerOptionsDialog(final boolean shortClick){
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.items(R.array.power_options);
        dialog.title(getString(R.string.power_options));
        dialog.negativeText(getString(android.R.string.cancel));
        dialog.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                if(shortClick) {
                    tile.setType("6");
                    tile.setExtras(String.valueOf(i));
                    tile.setDescription(charSequence.toString());
                }else{
                    tile.setType_long("6");
                    tile.setExtras_long(String.valueOf(i));
                }
            }
        });
        dialog.show();
    }

    /**
     * Shown over a pro-only choice. Upgrade dismisses the list dialog passed in, sets result 9 and
     * closes the activity. Cancel closes only this prompt and leaves that list open.
     */
    private void proOnlyDialog(final MaterialDialog md){
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.title(getString(R.string.pro_only));
        dialog.content(getString(R.string.pro_only_ex));
        dialog.positiveText(getString(R.string.upgrade));
        dialog.negativeText(getString(android.R.string.cancel));
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                md.dismiss();
                setResult(9);
                finish();
            }
        });
        dialog.show();
    }
    /**
     * Shows a non-cancelable spinner in the static loadingDialog and starts loadPackages, whose
     * onPostExecute dismisses it and shows the app list.
     */
    public void intentPickerDialog(boolean shortClick) {
        MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(this);
        progressDialog.progress(true, 100);
        progressDialog.content(getString(R.string.loading));
        progressDialog.cancelable(false);
        loadingDialog = progressDialog.show();
        new loadPackages(shortClick).execute();
    }
    /**
     * Any package with a launch intent qualifies here, system packages included.
     */
    boolean isUserApp(ApplicationInfo packageInfo, PackageManager pm){
        return ((pm.getLaunchIntentForPackage(packageInfo.packageName)) != null);
    }

    /**
     * The prefill is the stored URL from extras or extras_long, taken only when getType() is "2".
     */
    public void urlInputDialog(final boolean shortClick) {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.title(getString(R.string.launch_url));
        String prefill = "";
        if(tile.getType().equals("2")&&shortClick) {
            prefill = tile.getExtras();
        }else if(tile.getType().equals("2")&&!shortClick) {
            prefill = tile.getExtras_long();
        }
        dialog.input(null, prefill, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                if(URLUtil.isValidUrl(input.toString())) {
                    if(shortClick) {
                        tile.setType("2");
                        tile.setExtras(input.toString());
                        tile.setDescription(input.toString());
                    }else{
                        tile.setType_long("2");
                        tile.setExtras_long(input.toString());
                    }
                }else{
                    Snackbar.make(circle, getString(R.string.invalid_url), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        dialog.positiveText(getString(android.R.string.ok));
        dialog.negativeText(getString(android.R.string.cancel));

        dialog.show();
    }
    /**
     * Asks the system to pick an app that offers ACTION_CREATE_SHORTCUT; request code 2 or 3
     * carries the press kind into onActivityResult.
     */
    public void intentPickerDialogShortcut(boolean shortClick) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        pickIntent.putExtra(Intent.EXTRA_INTENT, shortcutIntent);
        if(shortClick) {
            startActivityForResult(pickIntent, 2);
        }else{
            startActivityForResult(pickIntent, 3);
        }
    }

    /**
     * Home, shown as the close icon set in setup(), acts like Back; false is returned for every
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Builds the launch-app dialog off the UI thread and shows it when loading ends. The dialog
     * items and launchableApps share one order, so item i selects launchableApps.get(i).
     */
    class loadPackages extends AsyncTask<Void, Void, Void> {
        MaterialDialog.Builder dialog;
        boolean shortClick;

        public loadPackages(boolean shortClick) {
            this.shortClick = shortClick;
        }

        @Override
        protected Void doInBackground(Void... params) {
            dialog = new MaterialDialog.Builder(NewTileActivity.this);
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            ArrayList<CharSequence> pkgNames = new ArrayList<>();
            PackageManager pm = getPackageManager();

            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            final List<ApplicationInfo> launchableApps=new ArrayList<>();

            // Keeps only packages with a launch intent, one lookup per installed application.
            for (ApplicationInfo packageInfo : packages) {
                if(isUserApp(packageInfo, pm)) {
                    launchableApps.add(packageInfo);
                }
            }

            // Sorting ignores case, so "camera" comes before "Clock".
            Collections.sort(launchableApps, new Comparator<ApplicationInfo>() {
                @Override
                public int compare(ApplicationInfo text1, ApplicationInfo text2) {
                    return pm.getApplicationLabel(text1).toString().compareToIgnoreCase(pm.getApplicationLabel(text2).toString());
                }

            });
            for (int x=0; x<launchableApps.size(); x++) {
                pkgNames.add(pm.getApplicationLabel(launchableApps.get(x)));
            }
            dialog.items(pkgNames.toArray(new CharSequence[pkgNames.size()]));
            dialog.title(getString(R.string.launch_app));
            dialog.negativeText(getString(android.R.string.cancel));
            dialog.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    // Type "1" stores the package name in extras, with the app label as
                    // description.
                    if (shortClick) {
                        tile.setType("1");
                        tile.setExtras(launchableApps.get(i).packageName);
                        tile.setDescription(pm.getApplicationLabel(launchableApps.get(i)).toString());
                    } else {
                        tile.setType_long("1");
                        tile.setExtras_long(launchableApps.get(i).packageName);
                    }
                }
            });
            return null;
        }

        /**
         * Runs on the UI thread, which is why the dialog is shown here rather than in
         * doInBackground.
         */
        @Override
        public void onPostExecute(Void params) {
            loadingDialog.dismiss();
            dialog.show();
        }
    }

    /**
     * Index 3 is gated on the camera permission; any other index is stored at once as type "4",
     * with the index as extras.
     */
    public void togglesDialog(final boolean shortClick){
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.items(R.array.toggles);
        dialog.title(getString(R.string.select_toggle));
        dialog.negativeText(getString(android.R.string.cancel));
        dialog.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                // Without the permission, the choice is parked in mSelected, mDesc and
                // mShortClick. The request uses code 0, which onRequestPermissionsResult matches.
                if(i==3 && checkSelfPermissions(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(NewTileActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            0);
                    mSelected = i;
                    mDesc = charSequence;
                    mShortClick = shortClick;
                }else {
                    if (shortClick) {
                        tile.setType("4");
                        tile.setExtras(String.valueOf(i));
                        tile.setDescription(charSequence.toString());
                    } else {
                        tile.setType_long("4");
                        tile.setExtras_long(String.valueOf(i));
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Runtime permissions exist only from API 23; earlier versions grant them at install time, so
     * GRANTED is returned.
     */
    private int checkSelfPermissions(String permission) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            return checkSelfPermission(permission);
        }else{
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Code 0 completes a parked camera toggle. Code 1 answers the storage request from
     * iconPickerDialog and opens the image chooser. An empty grantResults counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 0:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (mShortClick) {
                        tile.setType("4");
                        tile.setExtras(String.valueOf(mSelected));
                        tile.setDescription(mDesc.toString());
                    } else {
                        tile.setType_long("4");
                        tile.setExtras_long(String.valueOf(mSelected));
                    }
                }
                else {
                    Snackbar.make(circle, getString(R.string.permission_required), Snackbar.LENGTH_LONG).show();
                }
                break;
            case 1:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    EasyImage.openChooser(this);
                }
                else {
                    Snackbar.make(circle, getString(R.string.storage_required), Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Before API 23 the first root toggle is dropped from the displayed list.
     */
    public void rootTogglesDialog(final boolean shortClick){
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        CharSequence[] items = getResources().getStringArray(R.array.root_toggles);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            ArrayList<CharSequence> item = new ArrayList<>();
            Collections.addAll(item, items);
            item.remove(0);
            items = item.toArray(new CharSequence[item.size()]);
        }
        dialog.items(items);
        dialog.title(getString(R.string.select_toggle));
        dialog.negativeText(getString(android.R.string.cancel));
        dialog.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                // Shifts the displayed index back to the full array's index. On such a device the
                // first shown item (i = 0) is stored as 1, so stored values mean the same on every
                // version.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    i=i+1;
                }
                if(shortClick) {
                    tile.setType("5");
                    tile.setExtras(String.valueOf(i));
                    tile.setDescription(charSequence.toString());
                }else{
                    tile.setType_long("5");
                    tile.setExtras_long(String.valueOf(i));
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns the input itself when it already is a String[]; otherwise it returns a new array of
     * the same length holding each element's toString().
     */
    public static String[] convertToStringArray(CharSequence[] charSequences) {
        // Note the result array content must implement CharSequence
        String[] strings;
        if (charSequences instanceof String[]) {
            strings = (String[]) charSequences;
        } else {
            // We must create a new array
            strings = new String[charSequences.length];
            for (int i = 0; i < charSequences.length; i++)
                strings[i] = charSequences[i].toString();
        }
        return strings;
    }

    /**
     * Static, so it keeps only the Activity it is given; picking an app casts that back to
     * NewTileActivity, so it must be given one.
     */
    static class loadAppIcons extends  AsyncTask<Void, Void,Void>{
        MaterialDialog.Builder dialog;
        private IconList iconList;
        ListView listView;
        ArrayList<Drawable> pkgIcons = new ArrayList<>();
        ArrayList<CharSequence> pkgNames = new ArrayList<>();
        private MaterialDialog d;
        /**
         * appInfos, pkgNames and pkgIcons are filled in the same order, so one list position
         * indexes all three.
         */
        final List<ApplicationInfo> appInfos=new ArrayList<>(0);

        private final Activity activity;

        public loadAppIcons(Activity activity) {
            this.activity=activity;
        }

        /**
         * Collects packages with a launcher activity and dedupes them in a HashSet, since one app
         * can have several launcher activities. It then loads their info, labels and icons.
         */
        @Override
        protected Void doInBackground(Void... params) {
            dialog = new MaterialDialog.Builder(activity);
            final PackageManager pm = activity.getPackageManager();
            //get a list of launcher apps.
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final List<ResolveInfo> resInfos = pm.queryIntentActivities(mainIntent, 0);

            final HashSet<String> packageNames = new HashSet<>(0);

            for (final ResolveInfo resolveInfo : resInfos) {
                packageNames.add(resolveInfo.activityInfo.packageName);
            }

            for (final String packageName : packageNames) {
                try {
                    final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    appInfos.add(ai);
                } catch (final PackageManager.NameNotFoundException e) { }
            }

            // DisplayNameComparator orders by label, replacing the HashSet's arbitrary order.
            Collections.sort(appInfos, new ApplicationInfo.DisplayNameComparator(pm));

            for(int x = 0; x< appInfos.size(); x++) {
                pkgNames.add(pm.getApplicationLabel(appInfos.get(x)));
                try {
                    pkgIcons.add(activity.getPackageManager().getApplicationIcon(appInfos.get(x).packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The adapter is built off the UI thread and attached to the ListView in
            // onPostExecute.
            iconList=new IconList(activity, convertToStringArray(pkgNames.toArray(new CharSequence[pkgNames.size()])), pkgIcons.toArray(new Drawable[pkgIcons.size()]));
            return null;
        }

        @Override
        public void onPostExecute(Void params) {
            loadingDialog.dismiss();
            listView.setAdapter(iconList);
            dialog.title(activity.getString(R.string.tile_icon_app));
            dialog.negativeText(activity.getString(android.R.string.cancel));
            dialog.customView(listView, false);
            d = dialog.show();
        }

        /**
         * Runs on the UI thread before doInBackground. It shows the loading dialog and builds the
         * ListView whose clicks apply the choice.
         */
        @Override
        public void onPreExecute() {
            loadingDialog = new  MaterialDialog.Builder(activity).content(R.string.loading).progress(true, 0).show();
            loadingDialog.show();
            listView = new ListView(activity);
            listView.setDividerHeight(0);
            // d is assigned in onPostExecute, before any row can be tapped. A tap stores the
            // package name as the icon string, which setup() and the save button resolve as an
            // installed package.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    d.dismiss();
                    ((NewTileActivity)activity).tile.setIcon(appInfos.get(position).packageName, true);
                    ((NewTileActivity)activity).previewIcon.setImageDrawable(pkgIcons.get(position));
                }
            });
            listView.setDivider(null);
        }
    }

    /**
     * Backed by two parallel arrays: row i shows apps[i] next to images[i], so both need the same
     * length and order.
     */
    public static class IconList extends ArrayAdapter<String> {
        private final Activity context;
        private final String[] apps;
        private final Drawable[] images;

        public IconList(Activity context, String[] apps, Drawable[] images) {
            super(context, R.layout.list_single, apps);
            this.context = context;
            this.apps = apps;
            this.images = images;
        }

        /**
         * Inflates a new list_single row on each call, without reusing the passed view, and fills
         * its txt and img views.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.list_single, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
            txtTitle.setText(apps[position]);

            imageView.setImageDrawable(images[position]);
            return rowView;

        }
    }

    /**
     * The tile editing form. Each handler reaches the activity through getActivity() and changes
     * its tile.
     */
    public static class settingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Press menu entries: positions 0 to 4 are always present, and 5 and 6 only when
            // rooted. The click handlers below branch on these positions.
            CharSequence[] toggles;
            if(((NewTileActivity) getActivity()).isRooted()) {
                toggles = new CharSequence[]{getString(R.string.none), getString(R.string.launch_app), ((NewTileActivity) getActivity()).launchOther, getString(R.string.launch_url), getString(R.string.custom_toggles), getString(R.string.root_toggles), getString(R.string.power_options)};
            }else{
                toggles = new CharSequence[]{getString(R.string.none), getString(R.string.launch_app), ((NewTileActivity) getActivity()).launchOther, getString(R.string.launch_url), getString(R.string.custom_toggles)};

            }
            addPreferencesFromResource(R.xml.tile_settings);
            Preference title = findPreference("title");
            title.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                    dialog.title(getString(R.string.tile_title));
                    // The dialog is prefilled with the current title; the entered text goes to
                    // both the tile and the preview.
                    dialog.input(null, ((NewTileActivity) getActivity()).tile.getTitle(), new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            ((NewTileActivity) getActivity()).tile.setTitle(input.toString(), true);
                            ((NewTileActivity) getActivity()).previewTitle.setText(((NewTileActivity) getActivity()).tile.getTitle());
                        }
                    });
                    dialog.positiveText(getString(android.R.string.ok));
                    dialog.negativeText(getString(android.R.string.cancel));
                    dialog.show();
                    return false;
                }
            });
            Preference click = findPreference("click");
            click.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                    dialog.title(getString(R.string.tile_press));
                    // autoDismiss(false) keeps the list open until a branch dismisses it. Position
                    // 2 is not dismissed up front, so proOnlyDialog can close the list on upgrade.
                    dialog.autoDismiss(false);
                    dialog.items(toggles);
                    dialog.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            if (i != 2) {
                                materialDialog.dismiss();
                            }
                            // None resets the type to "0" and clears extras and description.
                            if (i == 0) {
                                ((NewTileActivity) getActivity()).tile.setType("0");
                                ((NewTileActivity) getActivity()).tile.setDescription("");
                                ((NewTileActivity) getActivity()).tile.setExtras("");
                            } else if (i == 1) {
                                ((NewTileActivity) getActivity()).intentPickerDialog(true);
                            } else if (i == 3) {
                                ((NewTileActivity) getActivity()).urlInputDialog(true);
                            } else if (i == 2) {
                                // Launching other things needs the pro extra. With it, the
                                // shortcut picker opens under request code 2; without it, the
                                // upgrade prompt appears over this list.
                                if (getActivity().getIntent().getBooleanExtra("pro", false)) {
                                    ((NewTileActivity) getActivity()).intentPickerDialogShortcut(true);
                                    materialDialog.dismiss();
                                } else {
                                    ((NewTileActivity) getActivity()).proOnlyDialog(materialDialog);
                                }
                            } else if (i == 4) {
                                ((NewTileActivity) getActivity()).togglesDialog(true);
                            } else if (i == 5) {
                                if (((NewTileActivity) getActivity()).isRooted()) {
                                    ((NewTileActivity) getActivity()).rootTogglesDialog(true);
                                } else {
                                    ((NewTileActivity) getActivity()).systemInfoDialog(true);
                                }
                            } else if (i == 6) {
                                ((NewTileActivity) getActivity()).powerOptionsDialog(true);
                            } else if (i == 7) {
                                ((NewTileActivity) getActivity()).systemInfoDialog(true);
                            }
                        }
                    });
                    dialog.negativeText(getString(android.R.string.cancel));
                    dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    });
                    dialog.show();
                    return false;
                }
            });
            // Same menu for the long press, writing the _long fields and leaving description
            // alone.
            Preference longclick = findPreference("longclick");
            longclick.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                    dialog.title(getString(R.string.tile_long));
                    dialog.autoDismiss(false);
                    dialog.items(toggles);
                    dialog.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            if (i != 2) {
                                materialDialog.dismiss();
                            }
                            if (i == 0) {
                                ((NewTileActivity) getActivity()).tile.setType_long("0");
                                ((NewTileActivity) getActivity()).tile.setExtras_long("");
                            } else if (i == 1) {
                                ((NewTileActivity) getActivity()).intentPickerDialog(false);
                            } else if (i == 2) {
                                if (getActivity().getIntent().getBooleanExtra("pro", false)) {
                                    ((NewTileActivity) getActivity()).intentPickerDialogShortcut(false);
                                    materialDialog.dismiss();
                                } else {
                                    ((NewTileActivity) getActivity()).proOnlyDialog(materialDialog);
                                }
                            } else if (i == 3) {
                                ((NewTileActivity) getActivity()).urlInputDialog(false);
                            } else if (i == 4) {
                                ((NewTileActivity) getActivity()).togglesDialog(false);
                            } else if (i == 5) {
                                ((NewTileActivity) getActivity()).rootTogglesDialog(false);
                            } else if (i == 6) {
                                ((NewTileActivity) getActivity()).powerOptionsDialog(false);
                            }
                        }
                    });
                    dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    });
                    dialog.negativeText(getString(android.R.string.cancel));
                    dialog.show();
                    return false;
                }
            });
            Preference icon = findPreference("icon");
            icon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    iconPickerDialog();
                    return false;
                }
            });
            final CheckBoxPreference dismissSysUi=(CheckBoxPreference)findPreference("dismissSysUi");
            // newValue is a Boolean, so toString() gives "true" or "false", the strings
            // Boolean.parseBoolean reads back below. Returning true lets the checkbox change.
            dismissSysUi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((NewTileActivity) getActivity()).tile.setDismiss_statusbar(newValue.toString());
                    return true;
                }
            });
            // In edit mode tile is null when no stored tile had the id, so the activity is
            // finished instead of filling the checkboxes.
            if(((NewTileActivity) getActivity()).tile==null){
                getActivity().finish();
            }else {
                dismissSysUi.setChecked(Boolean.parseBoolean(((NewTileActivity) getActivity()).tile.getDismiss_statusbar()));

                final CheckBoxPreference dismissLockscreen = (CheckBoxPreference) findPreference("dismissLockScreen");
                dismissLockscreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((NewTileActivity) getActivity()).tile.setDismiss_lockscreen(newValue.toString());
                        return true;
                    }
                });
                dismissLockscreen.setChecked(Boolean.parseBoolean(((NewTileActivity) getActivity()).tile.getDismiss_lockscreen()));
            }

        }
        /**
         * Offers four sources: the bundled picker, a custom image, an installed app's icon, and an
         * icon pack. Positions 1 and 3 need the pro extra and show alternate labels without it.
         */
        private void iconPickerDialog(){
            CharSequence[] items = {getString(R.string.tile_icon_normal), getString(R.string.tile_icon_custom), getString(R.string.tile_icon_app), getString(R.string.tile_icon_pack)};
            if (!getActivity().getIntent().getBooleanExtra("pro", false)){
                items = new CharSequence[]{getString(R.string.tile_icon_normal), getString(R.string.tile_icon_custom_p), getString(R.string.tile_icon_app), getString(R.string.tile_icon_pack_p)};
            }
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
            dialog.title(getString(R.string.tile_icon));
            dialog.items(items);
            dialog.autoDismiss(false);
            dialog.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    // startActivityForResult is called on the activity, so results reach
                    // NewTileActivity.onActivityResult under code 1 or 7 rather than this
                    // fragment.
                    if(i==0){
                        Intent in = new Intent(getActivity(), IconPicker.class);
                        materialDialog.dismiss();
                        getActivity().startActivityForResult(in, 1);
                    }else if(i==1){
                        if(getActivity().getIntent().getBooleanExtra("pro", false)){
                            materialDialog.dismiss();
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The storage permission request uses code 1, which
                                // onRequestPermissionsResult answers by opening the chooser.
                                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    EasyImage.openChooser(getActivity());
                                }else {
                                    ActivityCompat.requestPermissions( getActivity(),
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1);
                                }
                            }else{
                                EasyImage.openChooser(getActivity());
                            }
                        }else{
                            ((NewTileActivity)getActivity()).proOnlyDialog(materialDialog);
                        }
                    }else if(i==2){
                        // loadAppIcons shows its own loading dialog and app list.
                        new loadAppIcons(getActivity()).execute();
                        materialDialog.dismiss();
                    }else{
                        if(getActivity().getIntent().getBooleanExtra("pro", false)){
                            materialDialog.dismiss();
                            Intent in = new Intent(getActivity(), IconPackPicker.class);
                            materialDialog.dismiss();
                            getActivity().startActivityForResult(in, 7);
                        }else{
                            ((NewTileActivity)getActivity()).proOnlyDialog(materialDialog);
                        }
                    }
                }
            });
            dialog.show();
        }

    }

    /**
     * Maps progress p to |p − 1|: 0 gives 1, 0.25 gives 0.75, and 1 gives 0, so an animator plays
     * from end to start.
     */
    public class ReverseInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            return Math.abs(input-1f);
        }
    }
}
