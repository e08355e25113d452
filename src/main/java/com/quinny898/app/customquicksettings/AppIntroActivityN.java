/*
 * Runs a three-slide intro for the Android N tile flow. Pressing Done deletes every stored Tile
 * and records that the intro was seen. It then shows a dialog whose OK button opens MainActivity
 * and closes the intro. The skip button is hidden and onSkipPressed does nothing, so Done is the
 * only way forward besides back.
 */
package com.quinny898.app.customquicksettings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class AppIntroActivityN extends AppIntro {
    private static Button next;

    @Override
    public void init(Bundle savedInstanceState) {
        // Clears any fullscreen flag and forces the status bar to stay visible while the slides
        // run.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        //Instead of fragments, you can also use our default slide
        addSlide(AppIntroFragment.newInstance(getString(R.string.icon_color_n), getString(R.string.icon_color_n_c), R.drawable.intro_n_icons, Color.parseColor("#263238")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.icon_tap_n), getString(R.string.icon_tap_n_c), R.drawable.intro_n_tap, Color.parseColor("#263238")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.icon_limit_n), getString(R.string.icon_limit_n_c), R.drawable.intro_n_limit, Color.parseColor("#263238")));
        // With skip hidden, the user must page through all three slides to reach Done.
        showSkipButton(false);
    }

    @Override
    public void onSkipPressed() {
        // Do nothing.
    }

    @Override
    public void onDonePressed() {
        // Every saved Tile row is removed before the flag is written, so the existing tiles are
        // reset, as the dialog then tells the user.
        Tile.deleteAll(Tile.class);
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag is stored before the dialog can start
        // MainActivity.
        prefs.edit().putBoolean("hasSeenNIntro", true).commit();
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.title(getString(R.string.tiles_reset));
        dialog.content(getString(R.string.tiles_reset_c));
        dialog.positiveText(getString(android.R.string.ok));
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                              @Override
                              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                  // Only the positive button moves on to MainActivity and closes
                                  // the intro.
                                  startActivity(new Intent(AppIntroActivityN.this, MainActivity.class));
                                  finish();
                              }
                          }
        );
        // Pressing Done again repeats the delete and shows a fresh dialog, since nothing here
        // disables the button.
        dialog.show();
    }
}
