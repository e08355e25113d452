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
import android.support.v7.preference.n;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.f;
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

public class SettingsActivity extends android.support.v7.app.c_2 {

    private static boolean secure = false;
    private static boolean rooted;

    static String withOrdinalSuffix(int i) {
        String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        int m = i % 100;
        return String.valueOf(i) + sufixes[m > 10 && m < 20 ? 0 : m % 10];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        secure = getIntent().getBooleanExtra("isSecure", false);
        rooted = getIntent().getBooleanExtra("isRooted", false);
        j().a(true);
        h().a().b(android.R.id.content, new SettingsFragment()).c();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SettingsActivity.this.finish();
        return true;
    }

    public static class SettingsFragment extends n implements SharedPreferences.OnSharedPreferenceChangeListener {
        private FirebaseAnalytics analytics;
        private Class[] tileServices = new Class[0];
        private boolean saving = false;
        int selectedIndex = -1;

        private int getQsTileCount(Context context) {
            int val = 6;
            try {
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
        public void b(Bundle savedInstanceState, String rootKey) {
            if (DebugLog.analyticsEnabled)
                analytics = FirebaseAnalytics.getInstance(o());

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

            e(R.xml.empty_prefs);

                PreferenceCategory tileSpecific = new PreferenceCategory(o());
                tileSpecific.b(a(R.string.tile_specific));
                SwitchPreference fahrenheit = new SwitchPreference(o());
                fahrenheit.b(a(R.string.weather_use_fahrenheit));
                fahrenheit.a(a(R.string.weather_use_fahrenheit_c));
                fahrenheit.d("w_fahrenheit");
                b().d(tileSpecific);
                tileSpecific.d(fahrenheit);

            final CharSequence[] days = new CharSequence[31];
            final CharSequence[] daysEntries = new CharSequence[31];
            for (int i = 0; i < 31; i++) {
                days[i] = withOrdinalSuffix(i + 1);
                daysEntries[i] = String.valueOf(i + 1);
            }
            Preference dataUsage = new Preference(o());
            dataUsage.a(new android.support.v7.preference.Preference.d_2() {
                @Override
                public boolean a(android.support.v7.preference.Preference preference) {
                    f.a_2 builder = new f.a_2(o());
                    builder.a(days);
                    String day = SettingsFragment.this.a().c().getString("contractResetDay", "1");
                    builder.a(Integer.parseInt(day) - 1, new f.g() {
                        @Override
                        public boolean a(f dialog, View view, int which, CharSequence text) {
                            SettingsFragment.this.a().c().edit().putString("contractResetDay", daysEntries[which] + "").commit();
                            return true;
                        }
                    });
                    builder.e(SettingsFragment.this.a(android.R.string.cancel));
                    builder.a(SettingsFragment.this.a(R.string.data_usage_reset_day));
                    builder.c();
                    return false;
                }
            });
                    dataUsage.d("contractResetDay");
                    dataUsage.b(a(R.string.data_usage_reset_day));
                    dataUsage.a(a(R.string.data_usage_reset_day_summary));
                    tileSpecific.d(dataUsage);

            final CharSequence[] delays = {"10ms", "50ms", "100ms", "500ms", "1000ms"};
            final int[] delayVals = {10, 50, 100, 500, 1000};
            Preference clickDelay = new Preference(o());
            clickDelay.a(new android.support.v7.preference.Preference.d_2() {
                @Override
                public boolean a(android.support.v7.preference.Preference preference) {
                    f.a_2 builder = new f.a_2(o());
                    builder.a(delays);
                    int delay = SettingsFragment.this.a().c().getInt("widget_delay", 10);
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
                    builder.a(which, new f.g() {
                        @Override
                        public boolean a(f dialog, View view, int which, CharSequence text) {
                            SettingsFragment.this.a().c().edit().putInt("widget_delay", delayVals[which]).commit();
                            return true;
                        }
                    });
                    builder.e(SettingsFragment.this.a(android.R.string.cancel));
                    builder.a(SettingsFragment.this.a(R.string.widget_click_delay));
                    builder.c();
                    return false;
                }
            });
                    clickDelay.d("widgetClickDelay");
                    clickDelay.b(a(R.string.widget_click_delay));
                    clickDelay.a(a(R.string.widget_click_delay_summary));
                    tileSpecific.d(clickDelay);

            SwitchPreference batteryPreference = new SwitchPreference(o());
            batteryPreference.b(a(R.string.battery_percentage));
            batteryPreference.a(a(R.string.battery_percentage_c));
            batteryPreference.d("showBatteryPercentage");
            batteryPreference.a(new android.support.v7.preference.Preference.c_2() {
                @Override
                public boolean a(android.support.v7.preference.Preference preference, Object newValue) {
                    Snackbar.a((ViewGroup) ((ViewGroup) o().findViewById(android.R.id.content)).getChildAt(0), SettingsFragment.this.a(R.string.battery_percentage_s), Snackbar.LENGTH_LONG).a();
                    return true;
                }
            });

            tileSpecific.d(batteryPreference);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PreferenceCategory qsPanel = new PreferenceCategory(o());
                qsPanel.b(a(R.string.qs_panel));
                b().d(qsPanel);

                Preference info = new Preference(o());
                info.b(a(R.string.note));
                info.a(a(R.string.note_c));
                info.d("explain");
                info.a(false);
                qsPanel.d(info);

                SwitchPreference show = new SwitchPreference(o());
                show.b(a(R.string.brightness));
                show.a(a(R.string.brightness_s));
                show.d("brightness");
                show.a(secure);

                show.e(Settings.Secure.getInt(o().getContentResolver(), "qs_show_brightness", 1) == 1);

                show.a(new android.support.v7.preference.Preference.c_2() {
                    @Override
                    public boolean a(android.support.v7.preference.Preference preference, Object newValue) {
                        try {
                            Boolean val = (Boolean) newValue;
                            int int_val = 1;
                            if (!val) int_val = 0;
                            Settings.Secure.putInt(o().getContentResolver(), "qs_show_brightness", int_val);
                        } catch (SecurityException ex) {
                        }
                        return true;
                    }
                });
                qsPanel.d(show);

                final RangebarPreference count = new RangebarPreference(o());
                count.b(a(R.string.qs_count));
                count.a(a(R.string.qs_count_c));
                count.a(secure);
                count.d("count");
                count.a(R.layout.pref_seekbar);
                count.setListener(new RangebarPreference.RangeBarListener() {
                    @Override
                    public void apply(final RangeBar bar) {
                        bar.setTickStart(1.0F);
                        bar.setTickEnd(10.0F);
                        bar.setTemporaryPins(false);
                        if (!count.y()) {
                            bar.setPinColor(Color.parseColor("#cccccc"));
                        }
                        bar.setSeekPinByValue(getQsTileCount(o()));
                        // Saves the tile count once the bar has been left alone for half a second
                        final CountDownTimer timer = new CountDownTimer(500, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                saving = false;
                                DebugLog.log("CQSDP", "onFinish");
                                int val = Integer.parseInt(bar.getRightPinValue());
                                try {
                                    Settings.Secure.putInt(o().getContentResolver(), "sysui_qqs_count", val);
                                } catch (SecurityException ex) {
                                }
                                if (rooted) {
                                    b.a.a.b_2.b_3.a("pkill systemui");
                                    Snackbar.a(bar, SettingsFragment.this.a(R.string.saved), Snackbar.LENGTH_LONG).a();
                                } else {
                                    Snackbar.a(bar, SettingsFragment.this.a(R.string.saved_reboot), Snackbar.LENGTH_LONG).a();
                                }
                            }
                        };
                        bar.setOnRangeBarChangeListener(new RangeBar.a_2() {
                            @Override
                            public void a(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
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
                qsPanel.d(count);

                SwitchPreference fancy = new SwitchPreference(o());
                fancy.d("fancyAnimation");

                int defAnim = 1;
                fancy.e(Settings.Secure.getInt(o().getContentResolver(),
                        "sysui_qs_fancy_anim", defAnim) == 1);
                fancy.a(new android.support.v7.preference.Preference.c_2() {
                    @Override
                    public boolean a(android.support.v7.preference.Preference preference, Object newValue) {
                        try {
                            Boolean val = (Boolean) newValue;
                            int int_val = 1;
                            if (!val) int_val = 0;
                            Settings.Secure.putInt(o().getContentResolver(), "sysui_qs_fancy_anim", int_val);
                        } catch (SecurityException ex) {
                        }
                        return true;
                    }
                });
                fancy.b(a(R.string.fancy_animation));
                fancy.a(a(R.string.fancy_animation_c));
                fancy.a(secure);
                qsPanel.d(fancy);

                SwitchPreference fullRows = new SwitchPreference(o());
                fullRows.d("fullRows");
                fullRows.e(Settings.Secure.getInt(o().getContentResolver(), "sysui_qs_move_whole_rows", 1) == 1);
                fullRows.a(new android.support.v7.preference.Preference.c_2() {
                    @Override
                    public boolean a(android.support.v7.preference.Preference preference, Object newValue) {
                        try {
                            Boolean val = (Boolean) newValue;
                            int int_val = 1;
                            if (!val) int_val = 0;
                            Settings.Secure.putInt(o().getContentResolver(), "sysui_qs_move_whole_rows", int_val);
                        } catch (SecurityException ex) {
                        }
                        return true;
                    }
                });
                fullRows.b(a(R.string.move_full_rows));
                fullRows.a(a(R.string.move_full_rows_c));
                fullRows.a(secure);
                qsPanel.d(fullRows);
            }
                PreferenceCategory advanced = new PreferenceCategory(o());
                advanced.b(a(R.string.advanced));
                b().d(advanced);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SwitchPreference dontDeleteTiles = new SwitchPreference(o());
                    dontDeleteTiles.b(a(R.string.keep_all_tiles));
                    dontDeleteTiles.a(a(R.string.keep_all_tiles_d));
                    dontDeleteTiles.d("dontDeleteTiles");
                    dontDeleteTiles.a(new android.support.v7.preference.Preference.c_2() {
                        @Override
                        public boolean a(android.support.v7.preference.Preference preference, Object newValue) {
                            if ((boolean) newValue) {
                                for (Class service : tileServices) {
                                    ComponentName comp = new ComponentName(o(), service);
                                    o().getPackageManager().setComponentEnabledSetting(comp,
                                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                            PackageManager.DONT_KILL_APP);
                                }
                            } else {
                                // Disable every tile service that is not currently placed in the QS panel
                                String stockConfig = Settings.Secure.getString(o().getContentResolver(), "sysui_qs_tiles");
                                int n = 0;
                                for (Class service : tileServices) {
                                    if (!stockConfig.contains("custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService" + n + ")")) {
                                        ComponentName comp = new ComponentName(o(), service);
                                        o().getPackageManager().setComponentEnabledSetting(comp,
                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                PackageManager.DONT_KILL_APP);
                                    }
                                    n++;
                                }
                            }
                            return true;
                        }
                    });
                    advanced.d(dontDeleteTiles);
                }
                if (TileUtils.isAtLeastNougat()) {
                    SwitchPreference lightPreview = new SwitchPreference(o());
                    lightPreview.b(a(R.string.light_background_preview));
                    lightPreview.a(a(R.string.light_background_preview_c));
                    lightPreview.d("lightPreview");
                    if (TileUtils.lightPreviewByDefault()) {
                        lightPreview.b(Boolean.valueOf(true));
                    }
                    advanced.d(lightPreview);
                }
                SwitchPreference debugLog = new SwitchPreference(o());
                debugLog.b(a(R.string.enable_debug));
                debugLog.a(a(R.string.enable_debug_c));
                debugLog.d("debug");
                debugLog.a(new android.support.v7.preference.Preference.c_2() {
                    @Override
                    public boolean a(android.support.v7.preference.Preference preference, Object newValue) {
                        DebugLog.debugEnabled = (boolean) newValue;
                        return true;
                    }
                });
                advanced.d(debugLog);
                SwitchPreference disableAnalytics = new SwitchPreference(o());
                disableAnalytics.b(a(R.string.disable_analytics));
                disableAnalytics.a(a(R.string.disable_analytics_c));
                disableAnalytics.d("disableAnalytics");
                disableAnalytics.a(new android.support.v7.preference.Preference.c_2() {
                    @Override
                    public boolean a(android.support.v7.preference.Preference preference, Object newValue) {
                        DebugLog.analyticsEnabled = !(boolean) newValue;
                        return true;
                    }
                });
                advanced.d(disableAnalytics);
            }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "settingsChange");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, s);
            params.putString("content", sharedPreferences.getAll().get(s) + "");
            if (analytics != null)
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }

        @Override
        public void x() {
            super.x();
            a().c().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void y() {
            a().c().unregisterOnSharedPreferenceChangeListener(this);
            super.y();
        }
    }
}
