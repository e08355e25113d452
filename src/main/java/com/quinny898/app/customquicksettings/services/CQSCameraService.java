/*
 * Runs the camera without a visible preview and talks to the rest of the app only through
 * broadcasts. Each start opens the camera, draws the preview into an offscreen texture, sends
 * compressed preview frames as CAMERA_FRAME and registers two receivers: CAMERA_CAPTURE takes a
 * full photo, saves it and posts a notification, and TILE_CLOSING stops the timer, releases the
 * camera and unregisters both receivers. A timer restarts the preview every 10 ms. The camera,
 * timer, task and capture receiver live in fields because those receivers and callbacks use them
 * after onStartCommand returns.
 */
package com.quinny898.app.customquicksettings.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CQSCameraService extends Service {
    /**
     * Opened in onStartCommand and released only by the TILE_CLOSING receiver.
     */
    private Camera camera;
    private Timer timer;
    /**
     * Counts preview frames since the last one was sent. Only the preview callback touches it, and
     * that callback runs on the main thread's looper because the camera was opened there.
     */
    private int frameCount = 0;
    TimerTask task;
    /**
     * Kept so that the closing receiver can unregister it along with itself.
     */
    private BroadcastReceiver captureReceiver;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            DebugLog.log("CQSD", "Camera Service onCreate");

            // The texture is never displayed, but the camera needs some preview target before
            // preview frames reach the callback.
            final SurfaceTexture surface = new SurfaceTexture(10);
            camera = Camera.open();
            this.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Cancelling the timer and task first stops new pulses from calling
                    // startPreview on the camera once it is released.
                    timer.cancel();
                    task.cancel();
                    camera.release();
                    unregisterReceiver(this);
                    unregisterReceiver(captureReceiver);
                }
            }, new IntentFilter(
                    "com.quinny898.app.customquicksettings.intent.TILE_CLOSING"));
            this.registerReceiver(captureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent captureIntent) {
                    DebugLog.log("CQSD", "Take receive");
                    // The two nulls skip the shutter and raw callbacks, so only the JPEG data
                    // arrives here.
                    camera.takePicture(null, null, new Camera.PictureCallback() {

                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            DebugLog.log("CQSD", "Picture taken");
                            try {
                                SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                                        Locale.getDefault());
                                Calendar cal = Calendar.getInstance();
                                String filename = "IMG_" + timeStamp.format(cal.getTime())
                                        + ".jpg";
                                // If the DCIM/Camera folder is missing, opening the stream throws
                                // an IOException, which is logged, and no notification is posted.
                                FileOutputStream fos =
                                        new FileOutputStream(Environment.
                                                getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_DCIM)
                                                .toString() + "/Camera/" + filename);

                                fos.write(data);
                                fos.close();
                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(context);
                                mBuilder.setSmallIcon(R.drawable.camera);
                                mBuilder.setContentTitle(getString(R.string.photo_taken));
                                mBuilder.setContentText(getString(R.string.photo_taken_content));
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // setDataAndType replaces the content URI given to the
                                // constructor, so tapping the notification opens the saved file as
                                // an image.
                                viewIntent.setDataAndType(Uri.fromFile(
                                        new File(Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_DCIM)
                                                .toString() + "/Camera/" + filename)), "image/*");
                                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PendingIntent pIntent = PendingIntent
                                        .getActivity(context, 0, viewIntent, 0);
                                mBuilder.setContentIntent(pIntent);
                                NotificationManager mNotificationManager =
                                        (NotificationManager) getSystemService(Context
                                                .NOTIFICATION_SERVICE);
                                // The fixed id of 0 means each new photo replaces the previous
                                // photo notification.
                                mNotificationManager.notify(0, mBuilder.build());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, new IntentFilter(
                    "com.quinny898.app.customquicksettings.intent.CAMERA_CAPTURE"));
            camera.setPreviewCallback(new Camera.PreviewCallback() {

                // Every eleventh preview frame is sent out as a JPEG
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    if (frameCount == 10) {
                        frameCount = 0;
                        Camera.Parameters params = c.getParameters();
                        int w = params.getPreviewSize().width;
                        int h = params.getPreviewSize().height;
                        int format = params.getPreviewFormat();
                        // YuvImage accepts only NV21 and YUY2 data, so the preview format must be
                        // one of those. The whole frame is then compressed at JPEG quality 50.
                        YuvImage image = new YuvImage(data, format, w, h, null);

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Rect area = new Rect(0, 0, w, h);
                        image.compressToJpeg(area, 50, out);
                        byte[] byteArray = out.toByteArray();
                        Intent intent = new Intent(
                                "com.quinny898.app.customquicksettings.intent.CAMERA_FRAME");
                        // Setting the package keeps the frame broadcast within this app.
                        intent.setPackage(getPackageName());
                        intent.putExtra("frame",
                                byteArray);
                        sendBroadcast(intent);
                    } else {
                        DebugLog.log("CQSD", "Framecount");
                        frameCount++;
                    }
                }
            });
            try {
                camera.setPreviewTexture(surface);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A second start command cancels the earlier timer before the new one replaces it.
            if (timer != null)
                timer.cancel();
            // Keep restarting the preview, e.g. after a picture has been taken
            task = new TimerTask() {
                @Override
                public void run() {
                    DebugLog.log("CQSD", "Pulsing");
                    try {
                        camera.startPreview();
                    } catch (RuntimeException e) {
                        DebugLog.log("CQSD", "Pulsing failed");
                    }
                }
            };
            timer = new Timer();
            // The first run starts the preview at once, and after that startPreview is called
            // every 10 ms on the timer's background thread, with failures only logged.
            timer.scheduleAtFixedRate(task, 0, 10);
        } catch (RuntimeException e) {
            // Camera.open throws RuntimeException when the camera can't be connected, for example
            // while it is in use elsewhere, and that failure is broadcast as CAMERA_ERROR. In that
            // case neither receiver nor the timer has been set up yet.
            sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.CAMERA_ERROR"));
        }
        DebugLog.log("CQSD", "Main thread finished");
        // START_NOT_STICKY keeps the system from restarting the service on its own after it is
        // killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service, so binding is not supported.
        return null;
    }

}
