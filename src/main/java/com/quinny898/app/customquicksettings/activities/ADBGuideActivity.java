/*
 * Builds its screen in code: a padded vertical layout holding the instruction text, with an adb
 * grant command built from this package's name, and a done button that reopens the main screen.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quinny898.app.customquicksettings.MainActivity;
import com.quinny898.app.customquicksettings.R;

/**
 * Shows how to grant WRITE_SECURE_SETTINGS over adb; "done" goes back to the main screen, which
 * the caller closed.
 */
public class ADBGuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.guide);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding values are raw pixels, not dp.
        layout.setPadding(48, 48, 48, 48);
        TextView text = new TextView(this);
        // The package comes from getPackageName, so the command names whichever package is
        // installed; selectable text lets the user copy it.
        text.setText(getString(R.string.secure_info) + "\n\nadb shell pm grant " + getPackageName()
                + " android.permission.WRITE_SECURE_SETTINGS");
        text.setTextIsSelectable(true);
        layout.addView(text);
        Button done = new Button(this);
        done.setText(R.string.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is started before finish, so leaving this screen lands on a fresh
                // main screen.
                startActivity(new Intent(ADBGuideActivity.this, MainActivity.class));
                finish();
            }
        });
        layout.addView(done);
        setContentView(layout);
    }
}
