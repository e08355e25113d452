/*
 * Edits one stored tile's action settings and returns them as a plugin result. setup finds the
 * Tile whose id matches the "id" extra, shows its title and icon in a preview, plays a circular
 * reveal when opened with the "edit" extra, and adds a preference fragment. The fragment and the
 * activity share the static returnTitle, returnState and returnVisibility: the fragment seeds them
 * from an incoming result bundle or from the tile and updates them as the user edits, while the
 * floating action button packs them with the tile id into the result intent and finishes.
 */
package com.quinny898.app.customquicksettings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.FloatingActionButton;
import android.util.Base64;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

public class TilePickerAction extends Activity {
    private static MaterialDialog loadingDialog;
    /**
     * These static values outlive each activity instance and are shared with settingsFragment;
     * state and visibility start as true and otherwise keep the last value set in the process.
     */
    private static Boolean returnState = true;
    private static Boolean returnVisibility = true;
    private static String returnTitle;
    private static final String BROADCAST_TILE_IDENTIFIER = "com.kcoppock.CUSTOMTILE2";
    private CharSequence mDesc;
    private boolean mB;
    private int mSelected;
    private TextView previewTitle;
    private ImageView previewIcon;
    private View circle;
    private Toolbar toolbar;
    /**
     * Static so settingsFragment can read the tile's title; set in setup from the matching stored
     * tile.
     */
    static Tile tile;
    /**
     * Set once the first reveal animation ends, after which further reveals run backwards.
     */
    boolean hasRun = false;
    String launchOther;
    String rootToggles;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    private void setup()
            throws RuntimeException {
        setContentView(R.layout.activity_new_tile);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setActionBar(toolbar);

        // Scans every stored tile for the id from the intent (0 when the extra is missing); if
        // several match, the last one is kept.
        List<Tile> tiles = Tile.listAll(Tile.class);
        for (int x = 0; x < tiles.size(); x++) {
            if (tiles.get(x).getTileId() == getIntent().getIntExtra("id", 0)) {
                tile = tiles.get(x);
            }
        }

        getActionBar().setTitle(getString(R.string.edit_tile));
        circle = findViewById(R.id.view);
        previewTitle = (TextView) findViewById(R.id.previewTitle);
        previewIcon = (ImageView) findViewById(R.id.previewIcon);
        previewTitle.setText(tile.getTitle());
        try {
            // The icon string is tried in turn as a drawable name in this app, as a numeric
            // resource id, as an installed package whose app icon is shown, and finally as Base64
            // image data: a name that exists as a drawable resolves directly, a string of digits
            // that is not a name is parsed as an id, and any other text reaches the catch block.
            int id = getResources().getIdentifier(tile.getIcon(), "drawable", getPackageName());

            if (id == 0) {
                id = Integer.parseInt(tile.getIcon());
            }
            previewIcon.setImageResource(id);
        } catch (NumberFormatException e) {
            // Text that is not a number is checked as a package name first; only when no such
            // package is installed is it decoded as Base64.
            if (isPackageInstalled(tile.getIcon(), this)) {
                try {
                    Drawable drawable = getPackageManager().getApplicationIcon(tile.getIcon());
                    previewIcon.setImageDrawable(drawable);
                } catch (PackageManager.NameNotFoundException notFoundException) {
                }
            }
            else {
                byte[] iconBytes = Base64.decode(tile.getIcon(),Base64.DEFAULT);
                Bitmap decodedIconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                previewIcon.setImageBitmap(decodedIconBitmap);
            }
        }


        // Names the preview views for the shared-element transition so views with the same names
        // on the launching screen can animate into them.
        previewIcon.setTransitionName("icon");
        previewTitle.setTransitionName("title");
        circle.setTransitionName("circle");
        final View viewRoot = findViewById(R.id.preview);
        if (getIntent().getBooleanExtra("edit", false)) {
            setEnterSharedElementCallback(new SharedElementCallback()
            {
                public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                    super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);
                    // The reveal is centred on the circle view: with left 40 and right 200, cx is
                    // (40 + 200) / 2 = 120.
                    int cx = (TilePickerAction.this.circle.getLeft() + TilePickerAction.this.circle.getRight()) / 2;
                    int cy = (TilePickerAction.this.circle.getTop() + TilePickerAction.this.circle.getBottom()) / 2;

                    // The larger side of the preview is used as the final radius, e.g. 1080 for a
                    // 1080 by 600 preview.
                    int finalRadius = Math.max(viewRoot.getWidth(), viewRoot.getHeight());

                    Animator anim = ViewAnimationUtils.createCircularReveal(viewRoot, cx, cy, 0.0F, finalRadius);
                    anim.setStartDelay(200L);
                    // When hasRun is set, ReverseInterpolator plays the reveal from full size back
                    // to zero, so a shared-element end after the first reveal hides the preview
                    // instead of showing it.
                    if (hasRun)
                        anim.setInterpolator(new TilePickerAction.ReverseInterpolator());
                    anim.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationStart(Animator animation) {
                            // The background colour is applied only when the reveal starts;
                            // without the edit extra it is applied at once in the branch below.
                            viewRoot.setBackgroundColor(getResources().getColor(R.color.blue_grey_900));
                        }

                        public void onAnimationEnd(Animator animation)
                        {
                            hasRun = true;
                        }
                    });
                    anim.start();
                }
            });
        }
        else {
            viewRoot.setBackgroundColor(getResources().getColor(R.color.blue_grey_900));
        }
        // After a configuration change the restored fragment is kept, and the preview shows the
        // title edited so far.
        if (getFragmentManager().findFragmentById(R.id.list) == null) {
            PreferenceFragment fragment = new settingsFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.list, fragment)
                    .commit();
        } else {
            previewTitle.setText(returnTitle);
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                Bundle resultBundle = new Bundle();
                // tileId repeats the id extra, the other values are the current statics, and the
                // blurb is built from the tile's stored title rather than the edited one.
                resultBundle.putInt("tileId", getIntent().getIntExtra("id", 0));
                resultBundle.putBoolean("visible", returnVisibility.booleanValue());
                resultBundle.putBoolean("state", returnState.booleanValue());
                resultBundle.putString("title", returnTitle);
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
                String blurb = TilePickerAction.this.getString(R.string.edit_tile_tasker, new Object[]{tile.getTitle()});
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
                TilePickerAction.this.setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }



    private boolean isPackageInstalled(String packagename, Context context)
    {
        // Asks the package manager for the package's info; only a NameNotFoundException turns the
        // answer to false.
        boolean found = true;
        PackageManager pm = context.getPackageManager();
        try
        {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            found = false;
        }
        return found; }

    private boolean isRooted()
    {
        // Reads the "root" extra, false when the intent does not carry it.
        return getIntent().getBooleanExtra("root", false);
    }

    public class ReverseInterpolator
            implements Interpolator
    {
        public ReverseInterpolator()
        {
        }

        public float getInterpolation(float input)
        {
            // Mirrors the animation's progress: 0 maps to 1, 0.25 to 0.75, and 1 to 0.
            return Math.abs(input - 1.0F);
        }
    }

    /**
     * Shows the title, state and visibility preferences and keeps the activity's static result
     * values in step with them.
     */
    public static class settingsFragment extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.action_settings);

            Preference titlePref = findPreference("title");

            // A bundle from an earlier save seeds all three values and the preview. Without one,
            // only the title is reset from the tile, and state and visibility keep their current
            // static values. A fragment restored after a configuration change seeds nothing: it is
            // created before the preview, and the static values hold the edits made so far.
            Bundle bundle = getActivity().getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (savedInstanceState == null && bundle != null) {
                TilePickerAction.returnTitle = bundle.getString("title");
                TilePickerAction.returnState = Boolean.valueOf(bundle.getBoolean("state"));
                TilePickerAction.returnVisibility = Boolean.valueOf(bundle.getBoolean("visible"));
                ((TilePickerAction)getActivity()).previewTitle.setText(TilePickerAction.returnTitle);
            }
            else if (savedInstanceState == null) {
                TilePickerAction.returnTitle = TilePickerAction.tile.getTitle();
            }

            titlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(TilePickerAction.settingsFragment.this.getActivity());
                    builder.title(TilePickerAction.settingsFragment.this.getString(R.string.set_tile_title));
                    // The input field is prefilled with the current title; confirming stores the
                    // text and updates the activity's preview at once.
                    builder.input(null, TilePickerAction.returnTitle, new MaterialDialog.InputCallback() {
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            TilePickerAction.returnTitle = input.toString();
                            ((TilePickerAction)TilePickerAction.settingsFragment.this.getActivity()).previewTitle.setText(TilePickerAction.returnTitle);
                        }
                    });
                    builder.positiveText(TilePickerAction.settingsFragment.this.getString(android.R.string.ok));
                    builder.negativeText(TilePickerAction.settingsFragment.this.getString(android.R.string.cancel));
                    builder.show();
                    // Returning false lets the preference carry on with its default click handling
                    // after the dialog is shown.
                    return false;
                }
            });
            CheckBoxPreference statePref = (CheckBoxPreference)findPreference("state");
            statePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // Returning true lets the check box take the new value, which is also kept in
                // returnState for the result intent.
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    TilePickerAction.returnState = (Boolean)newValue;
                    return true;
                }
            });
            // setChecked does not go through the change listener, so this only syncs the box to
            // returnState, which the seeding above may have just changed.
            statePref.setChecked(TilePickerAction.returnState.booleanValue());
            CheckBoxPreference visibilityPref = (CheckBoxPreference)findPreference("visible");
            visibilityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    TilePickerAction.returnVisibility = (Boolean)newValue;
                    return true;
                }
            });
            // Syncs the visibility box to returnVisibility in the same way, without firing its
            // listener.
            visibilityPref.setChecked(TilePickerAction.returnVisibility.booleanValue());
        }
    }
}
