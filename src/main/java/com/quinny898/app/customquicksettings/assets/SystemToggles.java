/*
 * Turns numeric tile codes into device actions: runTileAction handles codes 0 to 7 and
 * runSecondaryAction codes 0 to 9, and codes outside these do nothing. Most cases read a current
 * setting and write its opposite through invertState. Other cases start DialogActivity with a type
 * extra and collapse system dialogs, or write commands into an su shell. The flashlight object is
 * static, so every instance shares it, and its on/off state is tracked in the "torch" shared
 * preferences.
 */
package com.quinny898.app.customquicksettings.assets;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quinny898.app.customquicksettings.activities.DialogActivity;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemToggles {

    /**
     * Created on the first torch toggle and reused by later toggles for as long as the class stays
     * loaded.
     */
    private static Flashlight flashlight;

    /**
     * Only 1 counts as on; 0, 2 or any other value is treated as off.
     */
    private boolean isStateOn(int state) {
        return state == 1;
    }

    /**
     * Maps 1 to 0 and every other value to 1, so brightness mode 0 becomes 1 and 1 becomes 0.
     */
    private int invertState(int state) {
        return (isStateOn(state) ? 0 : 1);
    }

    /**
     * Asks a root shell for the global low_power setting and parses the reply, so output "1\n"
     * gives 1. Any exception, from starting su to non-numeric output, leaves the result at 0.
     */
    public int getLowPowerMode() {

        String cmd = "settings get global low_power";
        String res = "";
        int exitValue = 0;
        String[] exe = new String[]{"su", "-c", "system/bin/sh"};

        int read;
        byte[] buff = new byte[4096];

        try {
            Process p = Runtime.getRuntime().exec(exe);
            DataOutputStream dos = new DataOutputStream(p.getOutputStream());
            dos.writeBytes(cmd + "\n");
            dos.flush();
            InputStream is = p.getInputStream();

            // Reading stops at the first read shorter than the 4096-byte buffer, and a full buffer
            // means more output may follow.
            while (true) {
                read = is.read(buff);
                res = res + new String(buff, 0, read);
                if (read < 4096) {
                    break;
                }
            }

            // The exit command is written only after the reply is read, so the shell is still open
            // while the settings command runs.
            dos.writeBytes("exit\n");
            dos.flush();
            res = res.replace("\n", "");
            res = res.trim();

            exitValue = Integer.parseInt(res);
        } catch (Exception ex) {
        }
        return exitValue;
    }


    /**
     * The brightness case can throw SettingNotFoundException to the caller when the mode setting
     * does not exist yet.
     */
    public void runTileAction(int i, Context ctx) throws Settings.SettingNotFoundException {
        switch (i) {
            case 0: {
                WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                wm.setWifiEnabled(wm.isWifiEnabled() ? false : true);
                break;
            }

            case 1: {
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                if (ba.isEnabled()) {
                    ba.disable();
                } else {
                    ba.enable();
                }
                break;
            }

            case 2: {
                // FLAG_ACTIVITY_NEW_TASK is set because the context may not be an Activity, and
                // the close-system-dialogs broadcast then collapses open system panels.
                Intent dialog = new Intent(ctx, DialogActivity.class).putExtra("type", 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(dialog);
                ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            }

            case 3: {
                SharedPreferences prefs = ctx
                        .getSharedPreferences("torch", Context.MODE_PRIVATE);

                // The preference holds the last requested torch state: when stored true the
                // flashlight is turned off, otherwise on. The first toggle instead constructs the
                // flashlight with the inverted stored value.
                try {
                    if (flashlight != null) {
                        if (prefs.getBoolean("torch", false)) {
                            flashlight.turnOff();
                        } else {
                            flashlight.turnOn();
                        }
                    } else {
                        flashlight = new Flashlight(ctx,
                                prefs.getBoolean("torch", false) ? false
                                        : true);
                    }
                } catch (Exception e) {
                }
                // The stored flag flips even when the flashlight call threw, since those
                // exceptions are swallowed above.
                prefs.edit()
                        .putBoolean("torch",
                                prefs.getBoolean("torch", false) ? false
                                        : true).commit();
                break;
            }

            case 4: {
                // Passes true to setWifiApEnabled whenever getWifiApState returns anything other
                // than 13, and false only for 13.
                BatteryIconResolver.setWifiApEnabled(BatteryIconResolver.getWifiApState(ctx) != 13, ctx);
                break;
            }

            case 5: {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                // ADJUST_SAME leaves the music volume unchanged, and FLAG_SHOW_UI makes only the
                // volume panel appear.
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                break;
            }

            case 6: {
                boolean sync = ContentResolver.getMasterSyncAutomatically();
                // Sets the global auto-sync flag to the opposite of its current value.
                ContentResolver.setMasterSyncAutomatically(sync ? false : true);
                break;
            }

            case 7: {
                int brightnessMode = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, invertState(brightnessMode));
                break;
            }
        }
    }

    /**
     * Stores the mode in the global preferred_network_mode setting, then calls TelephonyManager's
     * setPreferredNetworkType by reflection. If that method is missing or fails, the stack trace
     * is printed and the broadcast is still sent.
     */
    public void setPreferredNetworkMode(Context ctx, int mode) {
        Settings.Global.putInt(ctx.getContentResolver(), "preferred_network_mode", mode);
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Method setPref = tm.getClass().getDeclaredMethod("setPreferredNetworkType", int.class);
            setPref.invoke(tm, mode);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        //Broadcast the mode change
        Intent intent = new Intent("com.android.internal.telephony.NETWORK_MODE_CHANGED");
        intent.putExtra("com.android.internal.telephony.NETWORK_MODE_CHANGED", mode);
        // Only receivers holding the CHANGE_NETWORK_MODE permission get this broadcast, and it
        // carries the new mode as an extra under the action name.
        ctx.sendBroadcast(intent, "com.android.phone.CHANGE_NETWORK_MODE");
    }

    public void runSecondaryAction(int i, Context ctx) throws Settings.SettingNotFoundException {
        switch (i) {
            case 0: {
                // Reads the current value through one root shell and writes its inverse through a
                // second one, so 1 becomes 0 and 0 becomes 1.
                int lpmToggleMode = getLowPowerMode();
                try {
                    Process p = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(p.getOutputStream());
                    os.writeBytes("settings put global low_power "
                            + invertState(lpmToggleMode)
                            + "\n");
                    os.writeBytes("exit\n");
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 1: {
                // The broadcast's state extra is the new value, so turning airplane mode on from 0
                // sends true.
                int airplaneMode = Settings.Global.getInt(ctx.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON);
                Settings.Global.putInt(ctx.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, invertState(airplaneMode));
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", isStateOn(airplaneMode) ? false : true);
                ctx.sendBroadcast(intent);
                break;
            }

            case 2: {
                NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ctx);
                // A device without NFC has no adapter, so there is nothing to toggle.
                if (nfc == null)
                    break;
                try {
                    // Both methods are looked up before isEnabled is checked, so if either one is
                    // missing the stack trace is printed and neither is invoked.
                    Method enable = nfc.getClass().getDeclaredMethod("enable");
                    Method disable = nfc.getClass().getDeclaredMethod("disable");

                    if (nfc.isEnabled()) {
                        disable.invoke(nfc);
                    } else {
                        enable.invoke(nfc);
                    }

                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 3: {
                // A secure setting that has never been written makes getInt throw
                // SettingNotFoundException out of this method.
                int primaryMode = Settings.Secure.getInt(ctx.getContentResolver(), "accessibility_display_inversion_enabled");
                Settings.Secure.putInt(ctx.getContentResolver(), "accessibility_display_inversion_enabled", invertState(primaryMode));
                break;
            }

            case 4: {
                // Flips the global mobile_data setting between 1 and 0.
                int mobileData = Settings.Global.getInt(ctx.getContentResolver(),
                        "mobile_data");
                Settings.Global.putInt(ctx.getContentResolver(),
                        "mobile_data", invertState(mobileData));
                break;
            }

            case 5: {
                Intent dialog = new Intent(ctx, DialogActivity.class).putExtra("type", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(dialog);
                ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            }

            case 6: {
                // Flips the global ADB_ENABLED setting between 1 and 0.
                int primaryMode = Settings.Global.getInt(ctx.getContentResolver(),
                        Settings.Global.ADB_ENABLED);
                Settings.Global.putInt(ctx.getContentResolver(),
                        Settings.Global.ADB_ENABLED, invertState(primaryMode));
                break;
            }

            case 7: {
                // The stored mode is passed back unchanged, so this case re-applies the current
                // mode and rebroadcasts it rather than switching it.
                int primaryMode = Settings.Global.getInt(ctx.getContentResolver(),
                        "preferred_network_mode");
                setPreferredNetworkMode(ctx, primaryMode);
                break;
            }

            case 8: {
                try {
                    Process p = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(p.getOutputStream());
                    // The key event is injected through a root shell, and the shell is told to
                    // exit in the same write batch.
                    os.writeBytes("input keyevent 120\n");
                    os.writeBytes("exit\n");
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 9: {
                Intent dialog = new Intent(ctx, DialogActivity.class).putExtra("type", 4).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(dialog);
                ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            }
        }
    }
}
