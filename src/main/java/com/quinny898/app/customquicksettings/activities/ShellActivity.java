/*
 * Runs the shell command from the launching intent's "command" extra, through su when the "root"
 * extra is true and through a plain shell otherwise, then closes at once. The command runs only if
 * the intent carries a PendingIntent whose creator package is this app; without one, the activity
 * finishes having run nothing.
 */
package com.quinny898.app.customquicksettings.activities;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quinny898.app.customquicksettings.DebugLog;

public class ShellActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingIntent pendingIntent = getIntent().getParcelableExtra("pendingIntent");
        if (pendingIntent == null) {
            this.finish();
            return;
        }
        if (pendingIntent.getCreatorPackage().equals(getPackageName())) {
            String command = getIntent().getStringExtra("command");
            boolean root = getIntent().getBooleanExtra("root", false);
            DebugLog.log("CQSD", command);
            if (root) {
                eu.chainfire.libsuperuser.Shell.SU.run(command);
            } else {
                eu.chainfire.libsuperuser.Shell.SH.run(command);
            }
        }
        this.finish();
    }
}
