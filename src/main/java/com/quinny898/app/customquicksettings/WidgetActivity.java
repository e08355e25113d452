/*
 * Hosts one app widget inside a dialog, in flows chosen by the "id" and "touch" intent extras.
 * Without "id", setup allocates an id and runs the system widget picker (request 2) and any
 * configure activity (request 3). It then either lets the user tap a point on the widget, or, when
 * "touch" is false, asks for a light or dark background; either way it returns the id, label and
 * package. With "id", touch mode reloads a saved tap point, shows the widget, replays the tap
 * after a delay and closes, while viewer mode shows the widget interactively with its saved theme.
 * The mode flags, widgetId, touch coordinates, host view and dialog are fields set in onCreate and
 * read by the later callbacks.
 */
package com.quinny898.app.customquicksettings;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.app.customquicksettings.assets.TileUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetActivity extends Activity {
	AppWidgetManager widgetManager;
	AppWidgetHost widgetHost;
	/**
	 * -1 means no tap has been recorded; simulateClick does nothing until both coordinates are
	 * set.
	 */
	private float touchX=-1f;
	private float touchY=-1f;
	/**
	 * -1 means no id is allocated. selectWidget allocates only in that case, and the neutral
	 * button resets the field to force a new allocation.
	 */
	private int widgetId=-1;
	/**
	 * touchMode and viewerMode are both false during setup; onCreate sets at most one of them from
	 * stored state.
	 */
	private boolean touchMode=false;
	private boolean viewerMode=false;
	private RelativeLayout contentView;
	private LinearLayout rootLayout;
	private AppWidgetHostView hostView;
	private MaterialDialog dialog;
	/**
	 * 0 gives the light dialog theme and any other value gives dark, matching the theme dialog's
	 * choice index (0 light, 1 dark).
	 */
	private int background=1;
	private FirebaseAnalytics analytics;
    /**
     * Records the position of every touch event on the view and moves the touchPoint marker there.
     * Later events overwrite earlier ones, so after a drag the release point wins, and returning
     * true consumes each event.
     */
    private void attachTouchListener(View view){
		view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                	DebugLog.log("CQSW", "onTouch");
                    touchX = event.getX();
                    touchY = event.getY();
                    
                    float offsetX = touchX-rootLayout.getX();
                    float offsetY = touchY-rootLayout.getY();
                    final ImageView touchPoint = (ImageView) contentView.findViewById(R.id.touchPoint);
                    touchPoint.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchPoint.getLayoutParams();
                    params.leftMargin = (int) offsetX;
                    params.topMargin = (int) offsetY;
                    touchPoint.setLayoutParams(params);
                    return true;
                }
            });
    }
    /**
     * Stores {x, y, appWidgetId} as JSON under the widget id in "<package>_widgets". onCreate
     * reads it back in touch mode using the "id" extra as the key. Its getInt calls truncate the
     * float coordinates, so 312.7 becomes 312.
     */
    private void saveWidgetState(){
		SharedPreferences widgetPrefs = getSharedPreferences(getPackageName()+"_widgets", Context.MODE_PRIVATE);
		JSONObject j = new JSONObject();
		AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
		try{
		j.put("y", touchY);
		j.put("x", touchX);
		j.put("appWidgetId", widgetId);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		// commit writes synchronously, so the entry exists before the OK handler finishes the
		// activity.
		widgetPrefs.edit().putString(widgetId+"", j.toString()).commit();
    }
    /**
     * Creates the host view for an id and adds it to rootLayout; an id with no provider info
     * finishes the activity instead.
     */
    private void addWidgetView(int id){
	    final AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
	    hostView = widgetHost.createView(WidgetActivity.this,
	            id, info);
	    if(info ==null){
			WidgetActivity.this.finish();
			return;
		}
	    // The dialog title becomes the widget provider's label.
	    dialog.setTitle(info.loadLabel(getPackageManager()));
	    hostView.setAppWidget(id, info);
	    if(touchMode){
		    // post defers the delay task to the UI thread's queue, so it starts only after
		    // rootLayout.addView below has run.
		    hostView.post(new Runnable(){
		    	@Override
		    	public void run() {
		    		DebugLog.log("CQSW", "Post");
		    		new ClickDelayTask().execute();
			    	}
			    });
			    
				}
			    rootLayout.addView(hostView);
			    DebugLog.log("CQSW", "End create widget");
    }
    /**
     * Sleeps off the UI thread for the "widget_delay" preference in milliseconds (default 10),
     * then replays the tap on the UI thread in onPostExecute.
     */
    class ClickDelayTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... v) {
        	SharedPreferences sharedPrefs = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
        	long delay = sharedPrefs.getInt("widget_delay", 10);
        	try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	return null;
        }
        protected void onPostExecute(Void v) {
            simulateClick();
        }
    }
    /**
     * Gives the replayed tap 10 ms before the dialog is closed and the activity finished.
     */
    class DismissTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... v) {
        	try{
				Thread.sleep(10);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
        	return null;
        }
        protected void onPostExecute(Void v) {
            // An IllegalArgumentException from dismiss is swallowed, so finish still runs.
            try{
            	dialog.dismiss();
            }
            catch(IllegalArgumentException e){
            	
            }
			WidgetActivity.this.finish();
        }
    }
    /**
     * Replays the saved tap as an ACTION_DOWN and then an ACTION_UP at the same point through
     * rootLayout. This happens only in touch mode and only when both coordinates are set. Both
     * events share the same down time and an event time 100 ms later.
     */
    public void simulateClick(){
    	if(touchX!=-1&&touchY!=-1){
			if(touchMode){
				DebugLog.log("CQSW", "simulate click");
				long downTime = SystemClock.uptimeMillis();
				long eventTime = SystemClock.uptimeMillis() + 100;
				DebugLog.log("CQSW", "input tap " + touchX + " " + touchY);
				MotionEvent motionEvent = MotionEvent.obtain(
					        downTime, 
					        eventTime, 
					        MotionEvent.ACTION_DOWN, 
					        touchX, 
					        touchY, 
					        0
				 );
				// Dispatch touch event to view
				rootLayout.dispatchTouchEvent(motionEvent);
				try {
					// This pause blocks the UI thread for 10 ms between the down and up events.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				motionEvent = MotionEvent.obtain(
					        downTime, 
					        eventTime, 
					        MotionEvent.ACTION_UP, 
					        touchX, 
					        touchY, 
					        0
				 );
				rootLayout.dispatchTouchEvent(motionEvent);
				new DismissTask().execute();
			}
		}
    }
	/**
	 * Starts the system widget picker with request code 2, reusing widgetId if one is already
	 * allocated; the result arrives in onActivityResult.
	 */
	void selectWidget(){
		DebugLog.log("CQSW", "Select widget");
		if(widgetId==-1)
			widgetId = widgetHost.allocateAppWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        addEmptyData(pickIntent);
        startActivityForResult(pickIntent, 2);
    }
    public void removeWidget(AppWidgetHostView hostView) {
        widgetHost.deleteAppWidgetId(hostView.getAppWidgetId());
        rootLayout.removeView(hostView);
    }
	/**
	 * Empty custom-info and custom-extras lists add no entries of this app's own to the picker.
	 */
	void addEmptyData(Intent pickIntent) {
		DebugLog.log("CQSW", "Add empty data");
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }

    /**
     * Reached once the widget is bound and configured. Setups with "touch" true show the widget
     * for tap selection; the rest go to the background theme dialog.
     */
    public void createWidget(Intent data) {
    	DebugLog.log("CQSW", "Create widget");
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if(getIntent().getBooleanExtra("touch", true)){
        	addWidgetView(appWidgetId);
        }
        else{
        	showThemeDialog();
        }
        
    }
    /**
     * The theme dialog cannot be cancelled, so the activity only continues through a choice, whose
     * index 0 or 1 becomes the saved background.
     */
    private void showThemeDialog(){
    	MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(WidgetActivity.this);
		dialogBuilder.backgroundColor(getResources().getColor(android.R.color.transparent));
		dialogBuilder.title(getString(R.string.dialog_theme));
		CharSequence[] items = { getString(R.string.light_background),
				getString(R.string.dark_background) };
		dialogBuilder.items(items);
		dialogBuilder.itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
				saveBackground(i);
				}
			});
		dialogBuilder.cancelable(false);
		dialogBuilder.show();
    }
    
    /**
     * If the provider declares a configure activity, it is started with request code 3, and its OK
     * result leads to createWidget. Otherwise createWidget runs directly.
     */
    private void configureWidget(Intent data) {
        DebugLog.log("CQSW", "Configure widget");
    	Bundle extras = data.getExtras();
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidgetInfo.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivityForResult(intent, 3);
        } else {
            createWidget(data);
        }
    }
    /**
     * Stores {appWidgetId, background} under the widget id in "<package>_widgetviewer", which
     * onCreate reads in viewer mode. It then returns the id, label and provider package as the OK
     * result and finishes.
     */
    private void saveBackground(int background){
    	SharedPreferences viewerPrefs = getSharedPreferences(getPackageName()+"_widgetviewer", Context.MODE_PRIVATE);
		JSONObject j = new JSONObject();
		AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
		try{
		j.put("appWidgetId", widgetId);
		j.put("background", background);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		viewerPrefs.edit().putString(widgetId+"", j.toString()).commit();
		Intent intent = new Intent();
		intent.putExtra("id", widgetId);
		intent.putExtra("label", info.loadLabel(getPackageManager()));
		intent.putExtra("pkg", info.provider.getPackageName());
		setResult(RESULT_OK, intent);
		// The main dialog is not shown in a setup with "touch" false, so it is dismissed only if
		// it is showing.
		if(dialog!=null){
			if(dialog.isShowing())
				dialog.dismiss();
		}
        WidgetActivity.this.finish();	
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	DebugLog.log("CQSW", "on Activity Result");
        // Request 2 is the picker and request 3 the configure screen; each OK moves the setup one
        // step forward.
        if (resultCode == RESULT_OK) {
        	DebugLog.log("CQSW", "RESULT OK");
            if (requestCode == 2) {
            	DebugLog.log("CQSW", "Sending configure");
                configureWidget(data);
            } else if (requestCode == 3) {
            	DebugLog.log("CQSW", "Sending create");
                createWidget(data);
            }
        } else if (resultCode == RESULT_CANCELED && data != null) {
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                widgetHost.deleteAppWidgetId(appWidgetId);
            }
            setResult(RESULT_CANCELED);
            WidgetActivity.this.finish();
        }
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DebugLog.analyticsEnabled)
			analytics = FirebaseAnalytics.getInstance(this);
		SharedPreferences widgetPrefs = getSharedPreferences(getPackageName() + "_widgets", Context.MODE_PRIVATE);
		SharedPreferences viewerPrefs = getSharedPreferences(getPackageName()
				+ "_widgetviewer", Context.MODE_PRIVATE);
		TileUtils.dumpIntentExtras(getIntent(), "CQSW");
		// Flows with "touch" true are locked to portrait, so a tap is recorded and replayed in the
		// same orientation.
		if (getIntent().getBooleanExtra("touch", true))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// If the stored entry is missing or unparsable, the JSONException leaves both mode flags
		// false and the activity falls through to the setup flow.
		if (getIntent().hasExtra("id")) {
			if (getIntent().getBooleanExtra("touch", true)) {
				try {
					@SuppressWarnings("deprecation")
					JSONObject j = new JSONObject(widgetPrefs.getString(
							getIntent().getStringExtra("id"), ""));
					touchX = j.getInt("x");
					touchY = j.getInt("y");
					widgetId = j.getInt("appWidgetId");
					touchMode = true;
					viewerMode = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					@SuppressWarnings("deprecation")
					JSONObject j = new JSONObject(viewerPrefs.getString(
							getIntent().getStringExtra("id"), ""));
					widgetId = j.getInt("appWidgetId");
					touchMode = false;
					viewerMode = true;
					background = j.getInt("background");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		widgetManager = AppWidgetManager.getInstance(this);
		widgetHost = new AppWidgetHost(this, 1);
		contentView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.activity_widget, null, false);
		rootLayout = (LinearLayout) contentView.findViewById(R.id.root);
		final View touchBlocker = contentView
				.findViewById(R.id.touchBlocker);
		// Only the setup flow records taps on the blocker. Viewer mode removes the blocker and the
		// instructions so the widget itself receives touches.
		if (!touchMode && !viewerMode) {
			attachTouchListener(touchBlocker);
		}
		if (viewerMode) {
			touchBlocker.setVisibility(View.GONE);
			View instructions = contentView.findViewById(R.id.instructions);
			instructions.setVisibility(View.GONE);
		}
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(WidgetActivity.this);
		dialogBuilder.title(getString(R.string.app_name));
		dialogBuilder.positiveText(viewerMode ? getString(R.string.close)
				: getString(android.R.string.ok));
		// A setup always has background 1 here, so its dialog uses the dark theme.
		dialogBuilder.theme(background == 0 ? Theme.LIGHT : Theme.DARK);
		if (!viewerMode) {
			dialogBuilder.negativeText(getString(R.string.cancel));
			dialogBuilder.neutralText(getString(R.string.change_widget));
			dialogBuilder.onNeutral(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog materialDialog,
						DialogAction dialogAction) {
					// No widget is shown after a picker or configure screen was left without
					// data: only the allocated id is released.
					if (hostView != null)
						removeWidget(hostView);
					else
						widgetHost.deleteAppWidgetId(widgetId);
					final ImageView touchPoint = (ImageView) contentView
							.findViewById(R.id.touchPoint);
					touchPoint.setVisibility(View.INVISIBLE);
					touchX = -1f;
					touchY = -1f;
					widgetId = -1;
					selectWidget();
				}
			});
			dialogBuilder
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog,
								DialogAction dialogAction) {
							dialog.dismiss();
							setResult(RESULT_CANCELED);
							WidgetActivity.this.finish();
						}
					});
		}
		dialogBuilder
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog,
							DialogAction dialogAction) {
						// Without a bound widget (picker left without data) nothing is returned.
						if (!viewerMode && widgetManager.getAppWidgetInfo(widgetId) != null) {
							saveWidgetState();

							Intent intent = new Intent();
							intent.putExtra("id", widgetId);
							AppWidgetProviderInfo info = widgetManager
									.getAppWidgetInfo(widgetId);
							intent.putExtra("label",
									info.loadLabel(getPackageManager()));
							intent.putExtra("pkg", info.provider.getPackageName());
							setResult(RESULT_OK, intent);
						}
						materialDialog.dismiss();
						WidgetActivity.this.finish();
					}
				});
		dialogBuilder.customView(contentView, false);
		dialogBuilder.canceledOnTouchOutside(viewerMode);
		dialogBuilder.cancelable(viewerMode);
		// autoDismiss is off, so each button handler dismisses and finishes on its own. Only
		// viewer mode can be cancelled by back or an outside touch, and dismissing it finishes the
		// activity.
		dialogBuilder.autoDismiss(false);
		if (viewerMode)
			dialogBuilder.dismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					WidgetActivity.this.finish();
				}
			});
		dialog = dialogBuilder.build();
		// In a setup with "touch" false the main dialog stays hidden, so only the picker and the
		// theme dialog appear.
		if (getIntent().getBooleanExtra("touch", true) || viewerMode)
			dialog.show();
		// Stored state goes straight to showing the widget, with the marker placed at the saved
		// point in touch mode; setup starts at the picker instead.
		if (touchMode||viewerMode) {
			float offsetX = touchX - rootLayout.getX();
			float offsetY = touchY - rootLayout.getY();
			if (!viewerMode) {
				final ImageView touchPoint = (ImageView) contentView
						.findViewById(R.id.touchPoint);
				touchPoint.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchPoint
						.getLayoutParams();
				params.leftMargin = (int) offsetX;
				params.topMargin = (int) offsetY;
				touchPoint.setLayoutParams(params);
			}
			addWidgetView(widgetId);
		} else {
			selectWidget();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// In viewer mode the activity finishes whenever it is paused.
		if (viewerMode) {
			if (dialog != null) {
				if (dialog.isShowing())
					finish();
			}
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The host receives widget updates only between onStart and onStop.
		widgetHost.startListening();
	}

	@Override
	protected void onStop() {
		super.onStop();
		widgetHost.stopListening();
	}
}
