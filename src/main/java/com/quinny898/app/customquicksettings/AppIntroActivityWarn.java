/*
 * Shows a one-slide warning that the user must accept before continuing. Done stays disabled until
 * the slide's checkbox is ticked, and then finishes with RESULT_OK. Skip is relabelled as exit and
 * finishes with RESULT_CANCELED. The slide fragment reaches into the hosting activity's view tree
 * to find and toggle the Done button.
 */
package com.quinny898.app.customquicksettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.github.paolorotolo.appintro.AppIntro;

public class AppIntroActivityWarn extends AppIntro {
    private static Button next;

    @Override
    public void init(Bundle savedInstanceState) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // The skip button is left visible here, unlike the other intros, because it serves as the
        // way to back out.
        addSlide(new FirstSlide());

        //Cancel Button
        setSkipText(getString(R.string.exit));
    }

    @Override
    public void onSkipPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDonePressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @SuppressLint("ValidFragment")
    public static class FirstSlide extends Fragment {

        @SuppressLint("WrongViewCast")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.app_intro_warn, container, false);
            // Looks up done in the activity's views, not the slide's, so the AppIntro layout must
            // already be in place when this fragment builds its view.
            final Button doneButton = (Button) getActivity().findViewById(R.id.done);
            doneButton.setTextColor(Color.GRAY);
            // Done starts grey and disabled, so RESULT_OK can only be reached after the box is
            // ticked.
            doneButton.setEnabled(false);
            CheckBox accept = (CheckBox) v.findViewById(R.id.accept);
            accept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Colour and enabled state follow the checkbox both ways, so unticking locks
                    // Done again.
                    if(isChecked) {
                        doneButton.setTextColor(Color.WHITE);
                        doneButton.setEnabled(true);
                    } else {
                        doneButton.setTextColor(Color.GRAY);
                        doneButton.setEnabled(false);
                    }
                }
            });
            return v;
        }

    }
}
