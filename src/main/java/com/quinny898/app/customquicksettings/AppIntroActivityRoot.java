/*
 * Shows one slide of text and offers only an exit. Done is relabelled and finishes with
 * RESULT_CANCELED. The slide's wording depends on the Android version.
 */
package com.quinny898.app.customquicksettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntro;

public class AppIntroActivityRoot extends AppIntro {
    private static Button next;

    @Override
    public void init(Bundle savedInstanceState) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        addSlide(new FirstSlide());

        showSkipButton(false);
        // Done becomes the exit button, and because skip is hidden it is the only on-screen way
        // out.
        setDoneText(getString(R.string.exit));
    }

    @Override
    public void onSkipPressed() {
        // Do nothing.
    }

    @Override
    public void onDonePressed() {
        // RESULT_CANCELED tells an activity that launched this one for a result that the user left
        // without accepting anything.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Static, so the support library can re-create it from saved state.
     */
    @SuppressLint("ValidFragment")
    public static class FirstSlide extends Fragment {

        @SuppressLint("WrongViewCast")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.app_intro_root, container, false);
            TextView tv = (TextView) v.findViewById(R.id.content);
            // On M and later incompatible_b is formatted into incompatible_c, and below M
            // incompatible_a is used instead, so both versions share one template.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                tv.setText(getString(R.string.incompatible_c, getString(R.string.incompatible_b)));
            else
                tv.setText(getString(R.string.incompatible_c, getString(R.string.incompatible_a)));
            return v;
        }

    }
}
