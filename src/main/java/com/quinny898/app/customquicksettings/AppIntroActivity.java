/*
 * Builds an intro whose slides depend on the device: a tuner slide is added only when the System
 * UI Tuner activity can't be opened, and a write-settings slide only when that access is missing.
 * The slide fragments store the activity's next and done buttons in static fields. Two repeating
 * timers and onResume then enable or grey out those buttons as the conditions change. Leaving the
 * intro records a "shown" flag in preferences and opens MainActivity.
 */
package com.quinny898.app.customquicksettings;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntro;
import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * Intro screen that walks the user through enabling the System UI Tuner and granting
 * write-settings access before MainActivity opens.
 */
public class AppIntroActivity extends AppIntro {

	@Override
	public void init(Bundle bundle) {
		Intent intent = new Intent();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		intent.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.tuner.TunerActivity"));
		// Each check only decides whether its slide is added, so when both pass no slide is added
		// at all.
		if (!canOpenTuner())
		addSlide(new FirstSlide());
		if (!canWriteSettings())
		addSlide(new SecondSlide());
		showSkipButton(false);
	}
	
	/**
	 * Static so the static slide fragments and the activity's timers share the same buttons; each
	 * stays null until its slide's view is created, which is why the timers and onResume check for
	 * null.
	 */
	private static Button next;
	private static Button doneButton;
	@SuppressLint("ValidFragment")
	public static class SecondSlide extends Fragment {
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = inflater.inflate(R.layout.app_intro2, container, false);
	        TextView button = (TextView) v.findViewById(R.id.button);
	        button.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					try {
						// Opens the system screen that grants write-settings access to this
						// package; a failure to launch is swallowed and the slide stays as it is.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
						startActivity(intent);
					} catch (Exception e) {
						
					}
				}
	        	
	        });
	        // The done button belongs to the activity's layout, not this slide's, so it is found
	        // through getActivity(); it starts grey until the permission timer enables it.
	        doneButton = (Button) getActivity().findViewById(R.id.done);
	        doneButton.setTextColor(Color.GRAY);
	        ((AppIntroActivity) getActivity()).checkPermission.start();
	        return v;
	    }
	}
	@SuppressLint("ValidFragment")
	public static class FirstSlide extends Fragment {
	    @SuppressLint("WrongViewCast")
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = inflater.inflate(R.layout.app_intro, container, false);
	        ImageView gif = (ImageView) v.findViewById(R.id.gif);
	        Ion.with(getActivity())
	        .load("file:///android_asset/guide.gif")
	        .intoImageView(gif);
	        TextView button = (TextView) v.findViewById(R.id.button);
	        button.setVisibility(View.GONE);
	        // Hides the library's arrow and done buttons and shows the text nextButton, so this
	        // slide's own click handler decides where the user goes next.
	        ImageButton nextImageButton = (ImageButton) getActivity().findViewById(R.id.next);
	        nextImageButton.setVisibility(View.GONE);
	        next = (Button) getActivity().findViewById(R.id.nextButton);
	        Button done = (Button) getActivity().findViewById(R.id.done);
	        next.setTextColor(Color.GRAY);
	        next.setVisibility(View.VISIBLE);
	        done.setVisibility(View.GONE);
	        // With writing already allowed there is no second slide, so the button reads done and
	        // the click below ends the intro.
	        if (((AppIntroActivity) getActivity()).canWriteSettings())
	        next.setText(getString(R.string.done_button));
	        next.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Page 1 is the write-settings slide; hiding next and showing doneButton hands
					// control to that slide's button.
					if (!((AppIntroActivity) getActivity()).canWriteSettings()) {
						next.setVisibility(View.GONE);
						ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.view_pager);
						viewPager.setCurrentItem(1);
						doneButton.setVisibility(View.VISIBLE);
					} else {
						// Writes the same "shown" flag in the "<package>_intro" preferences as
						// onDonePressed before opening MainActivity and closing the intro.
						getActivity().getSharedPreferences(getActivity().getPackageName() + "_intro", MODE_PRIVATE).edit().putBoolean("shown", true).commit();
						startActivity(new Intent(getActivity(), MainActivity.class));
						getActivity().finish();
					}
				}
	        	
	        }); 
	        ((AppIntroActivity) getActivity()).checkTuner.start();
	        return v;
	    }
	}
	// Polls until the System UI Tuner can be opened, restarting while the button stays disabled
	CountDownTimer checkTuner = new CountDownTimer(3000,1000) {

		// Ticks at about 0, 1 and 2 seconds of each three-second run, resolving the tuner activity
		// again each time and enabling next in white only when it resolves.
		@Override
		public void onTick(long millisUntilFinished) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.tuner.TunerActivity"));
			if (!isCallable(intent, getPackageManager())) {
				if (next!=null) {
					next.setEnabled(false);
					next.setTextColor(Color.GRAY);
				}
			} else {
				if (next!=null) {
					
					next.setEnabled(true);
					next.setTextColor(Color.WHITE);
				}
			}
		}

		@Override
		public void onFinish() {
			// Restarts only while next is still disabled. For example, once the tuner resolves, a
			// tick enables next, and the check at three seconds ends the polling; with no next
			// button, polling stops at once.
			if (next!=null) {
				if (!next.isEnabled())
					checkTuner.start();
			}
		}
		
	};
	// Polls until the write-settings permission is granted, restarting while the button stays disabled
	CountDownTimer checkPermission = new CountDownTimer(3000,1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// The same enable-or-grey step as the tuner timer, driven by canWriteSettings and
			// applied to doneButton.
			if (!canWriteSettings()) {
				if (doneButton!=null) {
					doneButton.setEnabled(false);
					doneButton.setTextColor(Color.GRAY);
				}
			} else {
				if (doneButton!=null) {
					doneButton.setEnabled(true);
					doneButton.setTextColor(Color.WHITE);
				}
			}
		}

		@Override
		public void onFinish() {
			// Keeps polling only until a run ends with doneButton enabled.
			if (doneButton!=null) {
				if (!doneButton.isEnabled())
					checkPermission.start();
			}
		}
		
	};

	@Override
	public void onSkipPressed() {
	}

	@Override
	public void onDonePressed() {
		getSharedPreferences(getPackageName() + "_intro", MODE_PRIVATE).edit().putBoolean("shown", true).commit();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	/**
	 * Below API 23 the runtime check is skipped and writing counts as allowed, so the second slide
	 * is never added there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(AppIntroActivity.this);
	}
	
	@Override
	public void onResume() {
		// Rechecks both conditions when the user returns from a settings screen. A condition still
		// unmet greys its button and restarts its timer; a met one enables the button and cancels
		// the timer.
		super.onResume();
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.tuner.TunerActivity"));
		if (!isCallable(intent, getPackageManager())) {
			if (next!=null) {
				next.setEnabled(false);
				checkTuner.start();
				next.setTextColor(Color.GRAY);
			}
		} else {
			if (next!=null) {
				next.setEnabled(true);
				checkTuner.cancel();
				next.setTextColor(Color.WHITE);
			}
		}
		if (!canWriteSettings()) {
			if (doneButton!=null) {
				doneButton.setEnabled(false);
				doneButton.setTextColor(Color.GRAY);
				checkPermission.start();
			}
		} else {
			if (doneButton!=null) {
				doneButton.setEnabled(true);
				doneButton.setTextColor(Color.WHITE);
				checkPermission.cancel();
			}
		}
	}
	
	/**
	 * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, meaning
	 * startActivity could resolve it.
	 */
	private static boolean isCallable(Intent intent, PackageManager pm) {
	    List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	public boolean canOpenTuner() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.tuner.TunerActivity"));
    	boolean valid;
    	try {
    		
    		// A device reporting the "com.cyanogenmod.android" system feature counts as able to
    		// open the tuner without resolving it; if the feature query throws, the method falls
    		// back to resolving the intent.
    		if (getPackageManager().hasSystemFeature("com.cyanogenmod.android")) {
    			valid=true;
        	}
    		else
    			valid = isCallable(intent, getPackageManager());
    	} catch (Exception e) {
    		valid = isCallable(intent, getPackageManager());
    	}
    	return valid;
	}

}
