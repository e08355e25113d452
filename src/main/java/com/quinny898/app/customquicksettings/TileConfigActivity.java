/*
 * Edits the tiles stored in one JSON file inside the app's files directory, named by the launching
 * intent's "fileName" extra, through a two-page pager with preset and custom fragments. Fragments
 * hand in tiles either as finished JSON through saveTiles or as loader entries through
 * onTilesLoaded, which turns each entry into a TileData record and fills preset triggers from
 * preset_triggers.json. Every save goes through writeTilesToFile: it stores the array in the tiles
 * field, writes the file, broadcasts the first tile and a tile-update intent, and restarts a timer
 * that cycles the preview icon and label every three seconds. onActivityResult sends each result
 * to one of the fragments by request code. onCreate also decides from the isPro extra whether ads
 * show, and records root state both from the intent and from the WRITE_SECURE_SETTINGS grant.
 */
package com.quinny898.app.customquicksettings;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.app.customquicksettings.assets.AssetJsonLoader;
import com.quinny898.app.customquicksettings.assets.BatteryIconResolver;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.fragments.CustomFragment;
import com.quinny898.app.customquicksettings.fragments.TileOptionsFragment;
import com.quinny898.app.customquicksettings.services.CQSListenerService;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TileConfigActivity extends android.support.v7.app.AppCompatActivity
        implements ViewPager.PageTransformer, CustomFragment.OnFragmentInteractionListener,
        TileOptionsFragment.OnFragmentInteractionListener {

    private static final String TAG = "CQS";
    private AdView adView;
    private TilePagerAdapter pagerAdapter;
    /**
     * Last array given to writeTilesToFile. onCreate sets it to an empty array, so the
     * default-tile fallback in getTiles only applies if getTiles is called before onCreate.
     */
    private JSONArray tiles;
    /**
     * File name relative to the files directory, for example "tile_3.json". writeTilesToFile also
     * turns it into the tilespec "CUSTOMTILE3".
     */
    private String tileFileName;
    /**
     * Set to true when onCreate finds and loads an existing file; fragments can change it through
     * setFromFile.
     */
    private boolean fromFile = false;
    /**
     * The isRooted value the intent arrived with, kept after isRooted is overwritten by the
     * permission check.
     */
    private boolean wasRooted;
    private boolean isRooted;
    private boolean isPro;
    /**
     * Only one preview timer runs at a time; it is cancelled before it is replaced and again in
     * onDestroy.
     */
    private Timer updateTimer;
    /**
     * Index of the tile the preview shows next. The timer thread advances it and wraps it to 0
     * after the last tile.
     */
    private int previewIndex = 0;
    private FirebaseAnalytics analytics;
    private ViewPager viewPager;

    /**
     * Copies the arguments into a new TileData; action is stored as switchList, icon as iconType
     * and the icon string as iconExtra.
     */
    private TileData createTile(String name, int icon, String iconExtra, String extraName,
                                String action, int extra, String shortClickType,
                                String shortClickExtra, String longClickType, String longClickExtra,
                                boolean greyed, String presetName, boolean collapseShort,
                                boolean collapseLong) {
        TileData tile = new TileData();
        tile.presetName = presetName;
        tile.label = name;
        tile.iconType = icon;
        tile.iconExtra = iconExtra;
        tile.switchExtraName = extraName;
        tile.switchExtra = extra;
        tile.shortClickType = shortClickType;
        tile.shortClickExtra = shortClickExtra;
        tile.longClickType = longClickType;
        tile.longClickExtra = longClickExtra;
        tile.greyed = greyed;
        tile.switchList = action;
        tile.shortCollapse = collapseShort;
        tile.longCollapse = collapseLong;
        return tile;
    }
    /**
     * Looks up a string resource by its name. An unknown name gives identifier 0, and getString
     * then throws Resources.NotFoundException, which is not a JSONException.
     */
    private String getResourceString(String input) {
        DebugLog.log("CQS", input);
        Resources res = getResources();
        int resourceId = res.getIdentifier(input, "string", getPackageName());
        return res.getString(resourceId);
    }
    /**
     * Builds a 250 ms fade-in and a 250 ms fade-out with a 250 ms start offset. When the fade-out
     * starts, its listener switches the pager page, starts the fade-in on the same view, and
     * starts a 5-second vertical translation animation on it.
     */
    private void fadeToPage(final View change, final int page, final ViewPager vp) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250);
        final Animation fadein = anim;

        anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setStartOffset(250);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                vp.setCurrentItem(page);
                change.startAnimation(fadein);
                change.animate().translationYBy(120).translationY(0).setDuration(5000).start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        change.startAnimation(anim);

    }
    /**
     * True only when the named file's canonical path lies strictly inside the canonical files
     * directory. ".." segments and symbolic links are resolved first, so "../shared_prefs/x"
     * resolves outside the directory and is rejected. Appending the separator rejects a sibling
     * directory whose name only starts with the same text. An IOException during canonicalization
     * counts as outside.
     */
    private boolean isInFilesDir(String fileName) {
        try {
            String basePath = new File(TileUtils.getFilesDirPath(this)).getCanonicalPath();
            String filePath = new File(TileUtils.getFilesDirPath(this) + fileName)
                    .getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Checks whether WRITE_SECURE_SETTINGS is granted; isRooted in onCreate takes this result.
     */
    public boolean hasSecureSettingsPermission() {
        return checkCallingOrSelfPermission(permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Cross-fades pages instead of sliding them. A page between -1 and 1 is translated by
     * -position times its width, which cancels the pager's own offset and keeps it in place, and
     * its alpha falls with distance. For example, at 0.25 the page shifts back by a quarter width
     * with alpha 0.75. At 1 or -1 or beyond, the page is pushed a further width away and hidden
     * with alpha 0.
     */
    @Override
    public void transformPage(View page, float position) {
        if (position <= -1.0F || position >= 1.0F) {
            page.setTranslationX(page.getWidth() * position);
            page.setAlpha(0.0F);
        } else if (position == 0.0F) {
            page.setTranslationX(page.getWidth() * position);
            page.setAlpha(1.0F);
        } else {
            page.setTranslationX(page.getWidth() * -position);
            page.setAlpha(1.0F - Math.abs(position));
        }
    }

    /**
     * Turns loader entries into TileData JSON. An entry with shortClickType is taken as custom.
     * Any other entry is a preset: its label is treated as a string resource name, and its
     * triggers are read from preset_triggers.json under presetName. A JSONException in an entry,
     * such as a missing required key, skips only that entry, so the output can be shorter than the
     * input.
     */
    public void onTilesLoaded(JSONArray array) {
        JSONArray tileArray = new JSONArray();
        for(int i = 0; i < array.length(); i++){
            try {

                JSONObject obj = array.getJSONObject(i);
                int extra = obj.getInt("extra");
                String extraName = obj.getString("extraName");
                String icon = obj.getString("icon");
                String label = obj.getString("label");
                String action;
                boolean greyed = obj.getBoolean("greyed");
                boolean collapseShort = false;
                boolean collapseLong = false;
                // switchList wins over action when both keys exist.
                if (obj.has("switchList")) {
                    action = obj.getString("switchList");
                } else {
                    action = obj.getString("action");
                }
                String longClickType = "";
                String longClickExtra = "";
                String presetName = "";
                int iconType = obj.getInt("iconType");
                String shortClickType;
                String shortClickExtra;
                if (obj.has("shortClickType")) {
                    shortClickType = obj.getString("shortClickType");
                    shortClickExtra = obj.getString("shortClickExtra");
                } else {
                    // Only preset entries have to carry presetName; for custom entries it stays
                    // empty.
                    presetName = obj.getString("presetName");
                    DebugLog.log("CQSD", "T :" + label);
                    label =  getResourceString(label);
                    // The preset asset is loaded again for every preset entry.
                    JSONObject allTiles = AssetJsonLoader.loadJsonObject(this, "preset_triggers.json");
                    JSONObject singleTile = allTiles.getJSONObject(presetName);
                    shortClickType = singleTile.getString("short_action");
                    shortClickExtra = singleTile.getString("short_extra");
                    longClickType = singleTile.getString("long_action");
                    longClickExtra = singleTile.getString("long_extra");
                    // For presets, a non-empty long_extra turns on collapse after a long click; an
                    // explicit longCollapse key below can still override this.
                    if(!longClickExtra.isEmpty()) {
                        collapseLong = true;
                    }
                    // An entry's own short_extra overrides the preset's short extra but keeps the
                    // preset's short action.
                    if(obj.has("short_extra")) {
                        shortClickExtra = obj.getString("short_extra");
                    }
                }
                // An explicit long-click pair replaces the preset's pair and turns on long
                // collapse; longCollapse below can still override that.
                if(obj.has("longClickType")) {
                    longClickType = obj.getString("longClickType");
                    longClickExtra = obj.getString("longClickExtra");
                    collapseLong = true;
                }
                if (obj.has("shortCollapse")) {
                    collapseShort = obj.getBoolean("shortCollapse");
                }
                if (obj.has("longCollapse")) {
                    collapseLong = obj.getBoolean("longCollapse");
                }
                // Checked last, so an action of "live" always forces short collapse on, even when
                // the entry says shortCollapse is false.
                if (action.equals("live")) {
                    collapseShort = true;
                }
                TileData tile = createTile(label, iconType, icon, extraName, action,
                        extra, shortClickType, shortClickExtra,
                        longClickType, longClickExtra, greyed, presetName,
                        collapseShort, collapseLong);
                tileArray.put(tile.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The custom fragment may not exist yet, because the pager creates pages lazily.
        if (pagerAdapter != null && pagerAdapter.customFragment != null)
            pagerAdapter.customFragment.refreshTiles(tileArray);
        // The file is written even when every entry was skipped; an empty array is then stored.
        writeTilesToFile(tileArray);
        DebugLog.log(TAG, array.toString());
    }

    public boolean isPro() {
        return isPro;
    }

    public void saveTiles(JSONArray tiles) {
        writeTilesToFile(tiles);
    }

    public void setFromFile(boolean fromFile) {
        this.fromFile = fromFile;
    }

    public boolean isRooted() {
        return isRooted;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by callers also affect what the
     * preview timer reads.
     */
    public JSONArray getTiles() {
        if (this.tiles != null) {
            return this.tiles;
        }
        JSONArray tileArray = new JSONArray();
        tileArray.put(TileUtils.createDefaultTile(getString(R.string.tile)));
        return tileArray;
    }

    /**
     * Order matters here: the tiles field is updated first, then the file is written, the first
     * tile is broadcast, the preview timer is restarted, and last the tile-update broadcast goes
     * out.
     */
    public void writeTilesToFile(JSONArray array) {
        DebugLog.log(TAG, "Writing to file");
        // A null array is written as "[]" and stored as the current tiles.
        if (array == null) {
            array = new JSONArray();
        }
        tiles = array;
        TileUtils.writeFile(TileUtils.getFilesDirPath(this) + tileFileName,
                array.toString());
        try {
            // Only the first tile is broadcast. With an empty array getJSONObject(0) throws, the
            // exception is logged, and the broadcast is skipped while the rest goes on.
            TileUtils.sendTileBroadcast(array.getJSONObject(0), tileFileName, this, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cancels the previous timer so two timers never cycle the preview over different arrays.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        updateTimer = new Timer();
        final JSONArray tileArray = array;
        // Cycles the preview through the tiles every three seconds
        updateTimer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Copied before the increment below, because the
                                                // posted runnable runs later on the UI thread and
                                                // would otherwise see the next index.
                                                final int index = previewIndex;
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            JSONObject tile = tileArray
                                                                    .getJSONObject(index);
                                                            Drawable icon = TileUtils.loadTileIcon(
                                                                    tile.getInt("iconType"),
                                                                    tile.getString("iconExtra"),
                                                                    TileConfigActivity.this,
                                                                    tile.getBoolean("greyed")
                                                            );
                                                            // On light previews from Nougat on, MULTIPLY with
                                                            // opaque black makes every pixel black while keeping
                                                            // the icon's alpha, which gives a dark silhouette.
                                                            if (TileUtils.isLightPreview(
                                                                    TileConfigActivity.this)) {
                                                                if (TileUtils.isAtLeastNougat()) {
                                                                    if (icon != null) {
                                                                        icon.setColorFilter(Color.BLACK,
                                                                                PorterDuff.Mode.MULTIPLY);
                                                                    }
                                                                }
                                                            }
                                                            ((ImageView) findViewById(
                                                                    R.id.preview_icon))
                                                                    .setImageDrawable(icon);
                                                            ((TextView) findViewById(
                                                                    R.id.preview_title))
                                                                    .setText(tile.getString("label"));
                                                        } catch (JSONException ignored) {
                                                        }
                                                    }
                                                });
                                                // Wraps after the last tile, for example 0, 1, 2, 0
                                                // with three tiles. previewIndex is not reset when a
                                                // shorter array is written: going from five tiles to
                                                // two with index 4, the next tick's lookup throws
                                                // and is ignored, then 5 > 1 resets the index to 0.
                                                previewIndex++;
                                                if (previewIndex > tileArray.length() - 1) {
                                                    previewIndex = 0;
                                                }
                                            }
                                        },
                0,
                3000);
        // Turns the file name into the tilespec by replacing "tile_" with "CUSTOMTILE" and
        // dropping ".json", so "tile_3.json" becomes "CUSTOMTILE3".
        sendBroadcast(new Intent("com.quinny898.app.customquicksettings"
                + ".intent.TILE_UPDATE")
                .putExtra("tilespec", tileFileName
                        .replace("tile_", "CUSTOMTILE")
                        .replace(".json", "")));
    }

    public boolean isFromFile() {
        return fromFile;
    }

    /**
     * The NullPointerException catch covers the case where the adapter or the custom fragment does
     * not exist yet; then nothing happens.
     */
    public void showAddTileButton() {
        try {
            pagerAdapter.customFragment.showFab();
        } catch (NullPointerException e){}
    }

    /**
     * Routes each result by request code. Codes 1, 2, 9, 10, 11, 13, 15, 17 and 19 go to the
     * preset fragment. Codes 3 to 8, 12, 14, 16, 18 and 20 to 22 go to the custom fragment's
     * preferenceFragment. Other codes are ignored. A RuntimeException, such as when the target
     * fragment does not exist, is swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 2:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 3:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 5:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 4:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }

                break;
            case 6:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 7:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 8:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 9:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 10:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 11:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 12:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 13:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 14:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 15:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 16:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 17:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 18:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 19:
                try {
                    pagerAdapter.presetFragment.onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 20:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 21:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
            case 22:
                try {
                    pagerAdapter.customFragment.preferenceFragment
                            .onActivityResult(requestCode, resultCode, data);
                } catch (RuntimeException e) {

                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tile_config);
        if (DebugLog.analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        // The file name comes from the intent and must resolve inside the files directory; if it
        // does not, the activity finishes and returns before any other setup.
        tileFileName = getIntent().getStringExtra("fileName");
        if (!isInFilesDir(tileFileName)) {
            finish();
            return;
        }
        BatteryIconResolver.init(this, 1);
        // isRooted first takes the intent value, which is kept in wasRooted, and is then replaced
        // by the live permission check.
        isPro = getIntent().getBooleanExtra("isPro", false);
            isRooted = getIntent().getBooleanExtra("isRooted", false);
            wasRooted = isRooted;
        isRooted = hasSecureSettingsPermission();
        DebugLog.log("CQSR", "isRooted2: " + isRooted);
        adView = (AdView) findViewById(R.id.adView);
        // Users who are not pro get a banner ad. Pro users get the ad view hidden and adContainer
        // shown.
        if (!isPro) {
            MobileAds.initialize(getApplicationContext(),
                    "ca-app-pub-0000000000000000~0000000000");
            com.google.android.gms.ads.AdRequest adRequest =
                    new com.google.android.gms.ads.AdRequest.Builder()
                            .build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adContainer).setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
        }

        startService(new Intent(TileConfigActivity.this, CQSListenerService.class));
            // Starts out as an empty array. If the file exists, it is loaded and written again at
            // once through writeTilesToFile, which also broadcasts and starts the preview timer.
            // If the file does not exist, nothing is written and no preview cycles until a
            // fragment saves.
            tiles = new JSONArray();
        File tileFile = new File(TileUtils.getFilesDirPath(this) + tileFileName);
        if (tileFile.exists()) {
            tiles = TileUtils.loadJsonArray(tileFile.getAbsolutePath(), this);
                fromFile = true;
                writeTilesToFile(tiles);
        }
        final ImageView previewIcon = (ImageView) findViewById(R.id.preview_icon);
            TextView previewTitle = (TextView) findViewById(R.id.preview_title);
        // From Nougat on, the preview icon is tinted black on a light preview and white otherwise.
        // SRC_ATOP replaces the colour but keeps the icon's alpha.
        if (TileUtils.isAtLeastNougat()) {
            if (TileUtils.isLightPreview(this)) {
                previewIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            } else {
                previewIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);

            final AHBottomNavigation bottomNavigation = (AHBottomNavigation)
                    findViewById(R.id.bottom_navigation);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            // A light preview gets a light background, a black title and a black back arrow. From
            // Marshmallow on it also gets a light status bar, because
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23.
            if (TileUtils.isLightPreview(this)) {
                LinearLayout layout =
                        (LinearLayout) findViewById(R.id.tilePreviewLayout);
                layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                previewTitle.setTextColor(Color.BLACK);
                Drawable upArrow = android.support.v4.content.ContextCompat
                        .getDrawable(this, R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(android.support.v4.content.ContextCompat
                        .getColor(this, android.R.color.black), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    Window window = getWindow();
                    window.getDecorView().setSystemUiVisibility(
                            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.
                            parseColor("#EEEEEE"));
                }
            }

            // The order in which tabs are added must match the pager positions: 0 for presets and
            // 1 for custom.
            AHBottomNavigationItem presetTilesItem =
                    new AHBottomNavigationItem(R.string.presets,
                            R.drawable.view_grid, R.color.primary);
            AHBottomNavigationItem customTilesItem =
                    new AHBottomNavigationItem(R.string.custom,
                            R.drawable.wrench, R.color.secondary_text);
            bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#FEFEFE"));
            bottomNavigation.setBehaviorTranslationEnabled(false);
            bottomNavigation.setAccentColor(Color.WHITE);
            bottomNavigation.setColored(true);
            bottomNavigation.addItem(presetTilesItem);
            bottomNavigation.addItem(customTilesItem);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
            pagerAdapter = new TilePagerAdapter(getSupportFragmentManager());
            // The activity itself is the page transformer, so transformPage above runs for every
            // page while scrolling.
            viewPager.setPageTransformer(false, this);
            viewPager.setAdapter(pagerAdapter);
            // Selecting the tab that is already selected does nothing. Otherwise the page is
            // changed right away, and fadeToPage sets the same page again when its fade-out
            // starts.
            bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                @Override
                public boolean onTabSelected(int position, boolean wasSelected) {
                    if (!wasSelected) {
                        fadeToPage(viewPager, position, viewPager);
                        viewPager.setCurrentItem(position);
                    }
                    return true;
                }
            });

            // Keeps the bottom navigation in step when the user swipes between pages.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    bottomNavigation.setCurrentItem(position);
                }
            });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow finishes the activity; the item is still passed on to super.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("CQSDL", "onPause");
        // TILE_MAIN_UPDATE is broadcast on every pause, including when the activity is finishing.
        sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_MAIN_UPDATE"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the preview timer so its task no longer posts UI updates after the activity is
        // destroyed.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result goes to the preset fragment, whatever the request code.
        pagerAdapter.presetFragment
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void hideAddTileButton() {
        try {
            pagerAdapter.customFragment.hideFab();
        } catch (NullPointerException e) {

        }
    }

    public boolean isWasRooted() {
        return wasRooted;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * FragmentPagerAdapter calls getItem only when a page's fragment is not already in the
     * FragmentManager. After recreation the existing fragments are restored without getItem, so
     * instantiateItem updates the public references instead.
     */
    public static class TilePagerAdapter extends FragmentPagerAdapter {
        /**
         * There are always two pages: 0 is presets and 1 is custom.
         */
        private static int pageCount = 2;
        public TileOptionsFragment presetFragment;
        public CustomFragment customFragment;

        public TilePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    presetFragment =
                            TileOptionsFragment.newInstance("0", "Page # 1");
                    return presetFragment;
                case 1:
                    customFragment = new CustomFragment();
                    return customFragment;
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof TileOptionsFragment) presetFragment = (TileOptionsFragment) fragment;
            if (fragment instanceof CustomFragment) customFragment = (CustomFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }
    }

    /**
     * Holds one tile in the shape written to the tile file. The preview timer later reads
     * iconType, iconExtra, greyed and label from it.
     */
    class TileData {
        String label;
        String iconExtra;
        String switchExtraName;
        int iconType;
        int switchExtra;
        String shortClickType;
        String longClickType;
        String longClickExtra;
        String shortClickExtra;
        String switchList;
        String presetName;
        boolean greyed;
        boolean shortCollapse;
        boolean longCollapse;
        /**
         * A JSONException on any put is printed, and the object built up to that point is
         * returned.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("label", label);
                jsonObject.put("iconExtra", iconExtra);
                jsonObject.put("switchExtraName", switchExtraName);
                jsonObject.put("iconType", iconType);
                jsonObject.put("switchExtra", switchExtra);
                jsonObject.put("shortClickType", shortClickType);
                jsonObject.put("longClickType", longClickType);
                jsonObject.put("longClickExtra", longClickExtra);
                jsonObject.put("shortClickExtra", shortClickExtra);
                jsonObject.put("shortCollapse", shortCollapse);
                jsonObject.put("longCollapse", longCollapse);
                jsonObject.put("switchList", switchList);
                jsonObject.put("presetName", presetName);
                jsonObject.put("greyed", greyed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }
}
