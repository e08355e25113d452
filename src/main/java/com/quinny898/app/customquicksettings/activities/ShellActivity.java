package com.quinny898.app.customquicksettings.activities;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v7.app.c_2;

import com.quinny898.app.customquicksettings.DebugLog;

public class ShellActivity extends c_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingIntent p = getIntent().getParcelableExtra("pendingIntent");
        if (p == null) {
            this.finish();
            return;
        }
        if (p.getCreatorPackage().equals(getPackageName())) {
            String command = getIntent().getStringExtra("command");
            boolean root = getIntent().getBooleanExtra("root", false);
            DebugLog.log("CQSD", command);
            if (root) {
                b.a.a.b_2.b_3.a(command);
            } else {
                b.a.a.b_2.a_2.a(command);
            }
        }
        this.finish();
    }
}
