/*
 * Builds the app's settings screen in code on top of an empty preference resource, grouping
 * switches and dialog-backed entries into tile-specific, quick settings panel and advanced
 * categories. Tile-specific and most advanced options are only stored in the default shared
 * preferences, while the panel options (Android N and later) read and write system Secure settings
 * directly. One advanced switch turns the app's twenty tile service components on or off. The
 * activity copies its "isSecure" and "isRooted" extras into static fields before attaching the
 * fragment, so the fragment's listeners see the values of the latest launch. While resumed, the
 * fragment hears every shared preference change and, when analytics is on, reports the key and its
 * new value as an event.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import eu.chainfire.libsuperuser.Shell;
import com.appyvet.rangebar.RangeBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.preference.RangebarPreference;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService0;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService1;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService10;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService11;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService12;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService13;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService14;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService15;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService16;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService17;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService18;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService19;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService2;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService3;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService4;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService5;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService6;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService7;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService8;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService9;

import net.xpece.android.support.preference.Preference;
import net.xpece.android.support.preference.SwitchPreference;

/**
 * Hosts SettingsFragment as its only content and holds the two launch flags that the fragment
 * reads.
 */
public class SettingsActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Copied from the "isSecure" extra on each onCreate and defaulting to false when the extra is
     * absent; it decides whether the Secure-setting switches and the tile count bar are enabled.
     * Static so the nested fragment can read it.
     */
    private static boolean secure = false;
    /**
     * Copied from the "isRooted" extra; when true, saving the tile count also kills the system UI
     * process through su instead of asking the user to reboot.
     */
    private static boolean rooted;

    /**
     * Appends the English ordinal suffix: m is the last two digits, 11 to 19 always take "th", and
     * any other value takes the suffix of its last digit, e.g. 21 gives "21st", 112 gives "112th",
     * 3 gives "3rd". Callers here pass only 1 to 31.
     */
    static String withOrdinalSuffix(int i) {
        String[] suffixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        int m = i % 100;
        return String.valueOf(i) + suffixes[m > 10 && m < 20 ? 0 : m % 10];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the fragment is created below, so its onCreatePreferences sees this launch's
        // values.
        secure = getIntent().getBooleanExtra("isSecure", false);
        rooted = getIntent().getBooleanExtra("isRooted", false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow enabled in onCreate, just closes the screen;
        // returning true marks the selection as handled.
        SettingsActivity.this.finish();
        return true;
    }

    /**
     * Builds every preference by hand in onCreatePreferences and wires each to its own listener;
     * the fragment itself listens to shared preference changes only between onResume and onPause.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Created only if analytics was enabled when the preferences were built; stays null
         * otherwise, so enabling analytics later logs nothing until the fragment is created again.
         */
        private FirebaseAnalytics analytics;
        /**
         * Stays empty below Android N; index n must hold CQSTileService n, because the
         * keep-all-tiles listener builds each tile spec from its loop counter.
         */
        private Class[] tileServices = new Class[0];
        /**
         * Shared by the tile count bar's change listener and its timer: true while a save is
         * pending, so further bar moves restart the countdown instead of starting another.
         */
        private boolean saving = false;
        int selectedIndex = -1;

        /**
         * Returns the Secure setting "sysui_qqs_count", falling back to 6 when the setting is
         * missing (the exception is caught and printed) or stored as 0.
         */
        private int getQsTileCount(Context context) {
            int val = 6;
            try {
                // This first read only feeds the debug log; it throws the same exception as the
                // next line when the setting is absent.
                DebugLog.log("CQSC", "" + Settings.Secure.getInt(context.getContentResolver(), "sysui_qqs_count"));
                int tempVal = Settings.Secure.getInt(context.getContentResolver(), "sysui_qqs_count");
                if (tempVal != 0) {
                    val = tempVal;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return val;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            if (DebugLog.analyticsEnabled)
                analytics = FirebaseAnalytics.getInstance(getActivity());

            // Tile services are listed only from Android N; older versions keep the empty array,
            // so loops over it do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tileServices = new Class[]{
                        CQSTileService0.class,
                        CQSTileService1.class,
                        CQSTileService2.class,
                        CQSTileService3.class,
                        CQSTileService4.class,
                        CQSTileService5.class,
                        CQSTileService6.class,
                        CQSTileService7.class,
                        CQSTileService8.class,
                        CQSTileService9.class,
                        CQSTileService10.class,
                        CQSTileService11.class,
                        CQSTileService12.class,
                        CQSTileService13.class,
                        CQSTileService14.class,
                        CQSTileService15.class,
                        CQSTileService16.class,
                        CQSTileService17.class,
                        CQSTileService18.class,
                        CQSTileService19.class};
            }

            // Must run first: it supplies the preference screen that every later
            // getPreferenceScreen().addPreference call adds to.
            addPreferencesFromResource(R.xml.empty_prefs);

                PreferenceCategory tileSpecific = new PreferenceCategory(getActivity());
                tileSpecific.setTitle(getString(R.string.tile_specific));
                SwitchPreference fahrenheit = new SwitchPreference(getActivity());
                fahrenheit.setTitle(getString(R.string.weather_use_fahrenheit));
                fahrenheit.setSummary(getString(R.string.weather_use_fahrenheit_c));
                // Has no listener here; its only effect in this class is storing a boolean under
                // "w_fahrenheit".
                fahrenheit.setKey("w_fahrenheit");
                // The category is attached to the screen before its first child is added, an order
                // every category below follows too.
                getPreferenceScreen().addPreference(tileSpecific);
                tileSpecific.addPreference(fahrenheit);

            // Display labels and stored values for days 1 to 31, sharing the index day minus 1:
            // days holds "1st".."31st", daysEntries holds "1".."31".
            final CharSequence[] days = new CharSequence[31];
            final CharSequence[] daysEntries = new CharSequence[31];
            for (int i = 0; i < 31; i++) {
                days[i] = withOrdinalSuffix(i + 1);
                daysEntries[i] = String.valueOf(i + 1);
            }
            Preference dataUsage = new Preference(getActivity());
            dataUsage.setOnPreferenceClickListener(new android.support.v7.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.support.v7.preference.Preference preference) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                    builder.items(days);
                    // Stored as a string with default "1"; subtracting 1 gives the list index,
                    // e.g. "15" preselects index 14, shown as "15th".
                    String day = SettingsFragment.this.getPreferenceManager().getSharedPreferences().getString("contractResetDay", "1");
                    builder.itemsCallbackSingleChoice(Integer.parseInt(day) - 1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // Stores the chosen day's plain number as a string, e.g. picking "3rd"
                            // (which is 2) stores "3", which the read above turns back into index
                            // 2 next time. commit writes synchronously.
                            SettingsFragment.this.getPreferenceManager().getSharedPreferences().edit().putString("contractResetDay", daysEntries[which] + "").commit();
                            return true;
                        }
                    });
                    builder.negativeText(SettingsFragment.this.getString(android.R.string.cancel));
                    builder.title(SettingsFragment.this.getString(R.string.data_usage_reset_day));
                    builder.show();
                    return false;
                }
            });
                    // The summary is a fixed string, so the row does not show the chosen day.
                    dataUsage.setKey("contractResetDay");
                    dataUsage.setTitle(getString(R.string.data_usage_reset_day));
                    dataUsage.setSummary(getString(R.string.data_usage_reset_day_summary));
                    tileSpecific.addPreference(dataUsage);

            // Parallel arrays: delays[i] labels delayVals[i] milliseconds, so both must keep the
            // same five entries in the same order.
            final CharSequence[] delays = {"10ms", "50ms", "100ms", "500ms", "1000ms"};
            final int[] delayVals = {10, 50, 100, 500, 1000};
            Preference clickDelay = new Preference(getActivity());
            clickDelay.setOnPreferenceClickListener(new android.support.v7.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.support.v7.preference.Preference preference) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                    builder.items(delays);
                    // Maps the stored delay back to its list position, e.g. 500 gives index 3; the
                    // default 10 and any value not in the list both preselect index 0.
                    int delay = SettingsFragment.this.getPreferenceManager().getSharedPreferences().getInt("widget_delay", 10);
                    int which = 0;
                    switch (delay) {
                        case 10:
                            which = 0;
                            break;
                        case 50:
                            which = 1;
                            break;
                        case 100:
                            which = 2;
                            break;
                        case 500:
                            which = 3;
                            break;
                        case 1000:
                            which = 4;
                            break;
                    }
                    builder.itemsCallbackSingleChoice(which, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // Stored as an int under "widget_delay", not under this preference's
                            // own key "widgetClickDelay".
                            SettingsFragment.this.getPreferenceManager().getSharedPreferences().edit().putInt("widget_delay", delayVals[which]).commit();
                            return true;
                        }
                    });
                    builder.negativeText(SettingsFragment.this.getString(android.R.string.cancel));
                    builder.title(SettingsFragment.this.getString(R.string.widget_click_delay));
                    builder.show();
                    return false;
                }
            });
                    clickDelay.setKey("widgetClickDelay");
                    clickDelay.setTitle(getString(R.string.widget_click_delay));
                    clickDelay.setSummary(getString(R.string.widget_click_delay_summary));
                    tileSpecific.addPreference(clickDelay);

            SwitchPreference batteryPreference = new SwitchPreference(getActivity());
            batteryPreference.setTitle(getString(R.string.battery_percentage));
            batteryPreference.setSummary(getString(R.string.battery_percentage_c));
            batteryPreference.setKey("showBatteryPercentage");
            batteryPreference.setOnPreferenceChangeListener(new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                    // Shown on every change, anchored to the first child of the activity's content
                    // view; returning true lets the switch store its new boolean under
                    // "showBatteryPercentage".
                    Snackbar.make(((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0), SettingsFragment.this.getString(R.string.battery_percentage_s), Snackbar.LENGTH_LONG).show();
                    return true;
                }
            });

            tileSpecific.addPreference(batteryPreference);
            // Every control in this category reads or writes a system Secure setting, and each one
            // that can change it is enabled only when secure is true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PreferenceCategory qsPanel = new PreferenceCategory(getActivity());
                qsPanel.setTitle(getString(R.string.qs_panel));
                getPreferenceScreen().addPreference(qsPanel);

                Preference info = new Preference(getActivity());
                info.setTitle(getString(R.string.note));
                info.setSummary(getString(R.string.note_c));
                info.setKey("explain");
                // Disabled so the note reads as text rather than a clickable row.
                info.setEnabled(false);
                qsPanel.addPreference(info);

                SwitchPreference show = new SwitchPreference(getActivity());
                show.setTitle(getString(R.string.brightness));
                show.setSummary(getString(R.string.brightness_s));
                show.setKey("brightness");
                show.setEnabled(secure);

                // The switch shows the live system value rather than any stored preference,
                // treating a missing setting as on (1).
                show.setChecked(Settings.Secure.getInt(getActivity().getContentResolver(), "qs_show_brightness", 1) == 1);

                show.setOnPreferenceChangeListener(new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                        // Writes 1 for on and 0 for off. A SecurityException is swallowed and true
                        // is still returned, so the switch and its stored preference change even
                        // when the system setting did not.
                        try {
                            Boolean val = (Boolean) newValue;
                            int int_val = 1;
                            if (!val) int_val = 0;
                            Settings.Secure.putInt(getActivity().getContentResolver(), "qs_show_brightness", int_val);
                        } catch (SecurityException ex) {
                        }
                        return true;
                    }
                });
                qsPanel.addPreference(show);

                // Final so the bar listener can ask whether the preference is enabled when it
                // configures the bar.
                final RangebarPreference count = new RangebarPreference(getActivity());
                count.setTitle(getString(R.string.qs_count));
                count.setSummary(getString(R.string.qs_count_c));
                count.setEnabled(secure);
                count.setKey("count");
                count.setLayoutResource(R.layout.pref_seekbar);
                // apply sets up the given RangeBar: a scale from 1 to 10, a grey pin when
                // disabled, the pin on the current count, then a debounced save on every move.
                count.setListener(new RangebarPreference.RangeBarListener() {
                    @Override
                    public void apply(final RangeBar bar) {
                        bar.setTickStart(1.0F);
                        bar.setTickEnd(10.0F);
                        bar.setTemporaryPins(false);
                        if (!count.isEnabled()) {
                            bar.setPinColor(Color.parseColor("#cccccc"));
                        }
                        // Placed before the change listener is attached below, so this initial
                        // positioning cannot start a save.
                        bar.setSeekPinByValue(getQsTileCount(getActivity()));
                        // Saves the tile count once the bar has been left alone for half a second,
                        // even when the screen has been left by then; only the snackbar is skipped
                        final CountDownTimer timer = new CountDownTimer(500, 500) {
                            // Interval and duration are both 500 ms, so nothing needs doing per
                            // tick; only onFinish matters.
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                // Cleared first, so any bar move after this point starts a fresh
                                // countdown.
                                saving = false;
                                DebugLog.log("CQSDP", "onFinish");
                                // The right pin carries the chosen count as text, e.g. "8", since
                                // the bar's ticks run from 1 to 10.
                                int val = Integer.parseInt(bar.getRightPinValue());
                                try {
                                    // Uses the bar's own context rather than getActivity(), which
                                    // can be null once the fragment has left its activity.
                                    Settings.Secure.putInt(bar.getContext().getContentResolver(), "sysui_qqs_count", val);
                                } catch (SecurityException ex) {
                                }
                                if (rooted) {
                                    // Kills the system UI process through su, so the new count
                                    // takes effect without the reboot the other branch asks for.
                                    Shell.SU.run("pkill systemui");
                                    if (isAdded()) Snackbar.make(bar, SettingsFragment.this.getString(R.string.saved), Snackbar.LENGTH_LONG).show();
                                } else {
                                    if (isAdded()) Snackbar.make(bar, SettingsFragment.this.getString(R.string.saved_reboot), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        };
                        bar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                            @Override
                            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                                // Debounce: the first move starts the 500 ms timer and later moves
                                // restart it, so only the last value is saved. Example: moves at
                                // 0, 100 and 200 ms lead to one save at about 700 ms.
                                if (!saving) {
                                    timer.start();
                                    saving = true;
                                } else {
                                    timer.cancel();
                                    timer.start();
                                }
                            }
                        });
                    }
                });
                qsPanel.addPreference(count);

                SwitchPreference fancy = new SwitchPreference(getActivity());
                // Mirrors the Secure setting "sysui_qs_fancy_anim", treated as on when missing;
                // writes use the same 1/0 pattern and swallow a SecurityException like the
                // brightness switch.
                fancy.setKey("fancyAnimation");

                int defAnim = 1;
                fancy.setChecked(Settings.Secure.getInt(getActivity().getContentResolver(),
                        "sysui_qs_fancy_anim", defAnim) == 1);
                fancy.setOnPreferenceChangeListener(new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                        try {
                            Boolean val = (Boolean) newValue;
                            int int_val = 1;
                            if (!val) int_val = 0;
                            Settings.Secure.putInt(getActivity().getContentResolver(), "sysui_qs_fancy_anim", int_val);
                        } catch (SecurityException ex) {
                        }
                        return true;
                    }
                });
                fancy.setTitle(getString(R.string.fancy_animation));
                fancy.setSummary(getString(R.string.fancy_animation_c));
                fancy.setEnabled(secure);
                qsPanel.addPreference(fancy);

                SwitchPreference fullRows = new SwitchPreference(getActivity());
                fullRows.setKey("fullRows");
                // Mirrors "sysui_qs_move_whole_rows" the same way, also treated as on when
                // missing.
                fullRows.setChecked(Settings.Secure.getInt(getActivity().getContentResolver(), "sysui_qs_move_whole_rows", 1) == 1);
                fullRows.setOnPreferenceChangeListener(new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                        try {
                            Boolean val = (Boolean) newValue;
                            int int_val = 1;
                            if (!val) int_val = 0;
                            Settings.Secure.putInt(getActivity().getContentResolver(), "sysui_qs_move_whole_rows", int_val);
                        } catch (SecurityException ex) {
                        }
                        return true;
                    }
                });
                fullRows.setTitle(getString(R.string.move_full_rows));
                fullRows.setSummary(getString(R.string.move_full_rows_c));
                fullRows.setEnabled(secure);
                qsPanel.addPreference(fullRows);
            }
                // Added on every version, unlike the panel category, though its first switch still
                // needs Android N.
                PreferenceCategory advanced = new PreferenceCategory(getActivity());
                advanced.setTitle(getString(R.string.advanced));
                getPreferenceScreen().addPreference(advanced);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SwitchPreference dontDeleteTiles = new SwitchPreference(getActivity());
                    dontDeleteTiles.setTitle(getString(R.string.keep_all_tiles));
                    dontDeleteTiles.setSummary(getString(R.string.keep_all_tiles_d));
                    dontDeleteTiles.setKey("dontDeleteTiles");
                    dontDeleteTiles.setOnPreferenceChangeListener(new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                            // On: enables every tile service component; DONT_KILL_APP keeps the
                            // app's process alive while component states change.
                            if ((boolean) newValue) {
                                for (Class service : tileServices) {
                                    ComponentName comp = new ComponentName(getActivity(), service);
                                    getActivity().getPackageManager().setComponentEnabledSetting(comp,
                                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                            PackageManager.DONT_KILL_APP);
                                }
                            } else {
                                // Disable every tile service that is not currently placed in the QS panel
                                String stockConfig = Settings.Secure.getString(getActivity().getContentResolver(), "sysui_qs_tiles");
                                // n follows the array index so each class is matched with its own
                                // tile spec; the closing parenthesis stops "CQSTileService1)" from
                                // matching service 10.
                                int n = 0;
                                for (Class service : tileServices) {
                                    // A null tile list disables all twenty. Example: if the list
                                    // holds only CQSTileService3's spec, service 3 stays enabled
                                    // and the other nineteen are disabled.
                                    if (stockConfig == null || !stockConfig.contains("custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService" + n + ")")) {
                                        ComponentName comp = new ComponentName(getActivity(), service);
                                        getActivity().getPackageManager().setComponentEnabledSetting(comp,
                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                PackageManager.DONT_KILL_APP);
                                    }
                                    n++;
                                }
                            }
                            return true;
                        }
                    });
                    advanced.addPreference(dontDeleteTiles);
                }
                if (TileUtils.isAtLeastNougat()) {
                    SwitchPreference lightPreview = new SwitchPreference(getActivity());
                    lightPreview.setTitle(getString(R.string.light_background_preview));
                    lightPreview.setSummary(getString(R.string.light_background_preview_c));
                    lightPreview.setKey("lightPreview");
                    // A default only applies while "lightPreview" has no stored value, so a user's
                    // earlier choice is kept.
                    if (TileUtils.isAtLeastOreo()) {
                        lightPreview.setDefaultValue(true);
                    }
                    advanced.addPreference(lightPreview);
                }
                SwitchPreference debugLog = new SwitchPreference(getActivity());
                debugLog.setTitle(getString(R.string.enable_debug));
                debugLog.setSummary(getString(R.string.enable_debug_c));
                debugLog.setKey("debug");
                debugLog.setOnPreferenceChangeListener(new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                        // Updates the static DebugLog flag at once, so logging changes without a
                        // restart; the switch also stores the boolean under "debug".
                        DebugLog.debug = (boolean) newValue;
                        return true;
                    }
                });
                advanced.addPreference(debugLog);
                SwitchPreference disableAnalytics = new SwitchPreference(getActivity());
                disableAnalytics.setTitle(getString(R.string.disable_analytics));
                disableAnalytics.setSummary(getString(R.string.disable_analytics_c));
                disableAnalytics.setKey("disableAnalytics");
                disableAnalytics.setOnPreferenceChangeListener(new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue) {
                        // Inverted because checking the switch means disabling analytics, which
                        // also stops the reports in onSharedPreferenceChanged.
                        DebugLog.analyticsEnabled = !(boolean) newValue;
                        return true;
                    }
                });
                advanced.addPreference(disableAnalytics);
            }

        /**
         * Reports each changed key as a view-item event with the new value as text; a removed key
         * gives the text "null". Nothing is sent unless analytics was set up at creation and is
         * still enabled.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "settingsChange");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, key);
            params.putString("content", sharedPreferences.getAll().get(key) + "");
            if (analytics != null && DebugLog.analyticsEnabled)
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Paired with the unregister in onPause, so changes are reported only while the screen
            // is in front and the listener is never registered twice.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }
    }
}
