/*
 * Shows one RemoteViews layout, built by RemoteViewFactory from the intent's "type" and "extra"
 * strings, inside the activity's container and keeps it current from broadcasts. The type decides
 * which broadcasts it listens for: battery changes, weather updates, or camera frames and camera
 * errors. Each handler changes the same RemoteViews instance and then calls refreshView, which
 * throws away the inflated views and applies the layout again. The window may appear over the lock
 * screen, and the factory's camera is released on every pause.
 */
package com.quinny898.app.customquicksettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.app.customquicksettings.assets.RemoteViewFactory;

public class RemoteViewActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Builds and changes the RemoteViews; it also holds the camera that onPause releases.
     */
    private RemoteViewFactory remoteViewBuilder;
    private View container;
    private FirebaseAnalytics analytics;
    /**
     * Latest decoded camera frame; the previous one is recycled before each new decode, so only
     * one frame bitmap is held at a time.
     */
    private Bitmap cameraBitmap;
    /**
     * Stored in a field only in the battery case, so that onDestroy can unregister it.
     */
    private BroadcastReceiver batteryReceiver;

    /**
     * A null active network counts as unavailable, as does one that is neither connected nor
     * connecting.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    /**
     * apply inflates a new hierarchy instead of updating the old one, so the old children are
     * removed first; if apply throws ActionException the container is left empty.
     */
    public void refreshView(RemoteViews remoteViews) {
        try {
            ((ViewGroup)container).removeAllViews();
            ((ViewGroup)container).addView(remoteViews.apply(getApplicationContext(), (ViewGroup)container));
        } catch (RemoteViews.ActionException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        // FLAG_SHOW_WHEN_LOCKED lets the activity show above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_remote_view);
        remoteViewBuilder = new RemoteViewFactory(this);
        DebugLog.log("CQSD", "RemoteViewActivity");
        // type is dereferenced with equals below, so the launching intent has to supply it.
        final String type = getIntent().getStringExtra("type");
        String extra = getIntent().getStringExtra("extra");
        final RemoteViews remoteViews = remoteViewBuilder.buildRemoteViews(type, this, extra,
                false);
        container = findViewById(R.id.activity_remote_view);

        // First apply; the container has no children yet, so there is nothing to remove.
        try {
            ((ViewGroup)container).addView(remoteViews.apply(getApplicationContext(), (ViewGroup)container));
        } catch (RemoteViews.ActionException e) {
        }
        // Types that match no branch get a static view with no receivers.
        if (type.equals("battery")) {
            batteryReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // The factory updates the shared RemoteViews for the new battery state, which
                    // is then applied again.
                    remoteViewBuilder.
                            updateBatteryView(remoteViews, RemoteViewActivity.this, false);
                    refreshView(remoteViews);
                }
            };
            // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current state as
            // soon as it is registered.
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } else if (type.equals("bbc_weather") || type.equals("yahoo_weather")) {
            // The handler reads nothing from the intent; it only applies the shared RemoteViews
            // again.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DebugLog.log("CQSD", "Received broadcast");
                    refreshView(remoteViews);
                }
            }, new IntentFilter("com.quinny898.app.customquicksettings.intent.WEATHER"));
            // With no active or connecting network, a long toast is shown and the activity
            // finishes.
            if (!isNetworkAvailable()) {
                me.drakeet.support.toast.ToastCompat.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (type.equals("camera")) {
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] frame = intent.getByteArrayExtra("frame");
                            // Recycles the old frame before decoding the next one, so at most one
                            // frame bitmap is alive.
                            if (cameraBitmap != null) {
                                cameraBitmap.recycle();
                                cameraBitmap = null;
                            }
                            // decodeByteArray returns null when the bytes cannot be decoded, which
                            // the check below handles.
                            cameraBitmap =  BitmapFactory.decodeByteArray(frame, 0, frame.length);
                            try {
                                if(cameraBitmap != null && !cameraBitmap.isRecycled()) {
                                    remoteViews.setImageViewBitmap(R.id.preview, cameraBitmap);
                                }
                            } catch (RuntimeException e) {
                            }
                            // Once a frame arrives, the status message is cleared and the capture
                            // control is shown.
                            remoteViews.setTextViewText(R.id.camera_message, "");
                            remoteViews.setViewVisibility(R.id.capture_image, View.VISIBLE);
                            refreshView(remoteViews);
                        }
                    }).run();
                }
            }, new IntentFilter("com.quinny898.app.customquicksettings.intent.CAMERA_FRAME"));
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DebugLog.log("CQSD", "Received camera error");
                    // A camera error replaces the message text with the camera_elsewhere string.
                    remoteViews.setTextViewText(R.id.camera_message,
                            context.getString(R.string.camera_elsewhere));
                    refreshView(remoteViews);
                }
            }, new IntentFilter("com.quinny898.app.customquicksettings.intent.CAMERA_ERROR"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera on every pause, not only at destroy, so it is not held while the
        // activity is in the background.
        remoteViewBuilder.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        // Only the battery receiver is stored, so for other types this is null and nothing is
        // unregistered here.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        super.onDestroy();
    }
}
