package com.quinny898.app.customquicksettings.activities;

import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quinny898.app.customquicksettings.DebugLog;

/**
 * Started NEW_TASK with an int "type". Type -1: a tile action was started while the keyguard is
 * locked, so this asks the keyguard to unlock (the action starts behind it) and closes.
 */
public class DialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", -1);
        DebugLog.log("CQSD", "DialogActivity type " + type);
        if (type == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            });
        }
        finish();
    }
}
