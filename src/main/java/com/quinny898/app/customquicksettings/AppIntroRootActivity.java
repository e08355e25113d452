/*
 * Shows a single slide saying root access is required, with the library's done and skip buttons
 * switched off. It then finds the done view, relabels it with the exit string and makes its click
 * just finish the activity. That leaves onDonePressed and onSkipPressed with nothing to do.
 */
package com.quinny898.app.customquicksettings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class AppIntroRootActivity extends AppIntro {
	
	@Override
	public void init(Bundle bundle) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		showDoneButton(false);
		showSkipButton(false);
		addSlide(AppIntroFragment.newInstance(getString(R.string.root_required), getString(R.string.root_required_c), R.drawable.root, Color.parseColor("#F24236")));
		Button doneButton = (Button) findViewById(R.id.done);
		doneButton.setText(getString(R.string.exit));
		doneButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
			
		});
	}
	
	@Override
	public void onDonePressed() {
		
		
	}

	@Override
	public void onSkipPressed() {
		
	}

}
