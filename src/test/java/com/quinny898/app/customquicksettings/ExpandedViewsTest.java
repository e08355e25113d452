/*
 * Robolectric tests that open RemoteViewActivity through TileUtils.createActionIntent for each
 * expanded-view action and check what it shows: per-core CPU rows read from the host's cpufreq
 * files, battery state with a power-profile chart that follows new battery broadcasts, a
 * calculator driven by broadcasts, and a camera preview served by CQSCameraService. Each test
 * starts the activity with start, idles the main looper after posted work, and reads views by id.
 * The battery test turns the static DebugLog.debug flag on to read the chart values back from the
 * log, and quiet resets it after every test so it does not carry over.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quinny898.app.customquicksettings.assets.RemoteViewFactory;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.services.CQSCameraService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The expanded views RemoteViewActivity shows for the cpu, battery, calculator and camera actions. */
@RunWith(RobolectricTestRunner.class)
public class ExpandedViewsTest {
    /**
     * A folder deleted after each test; it holds a fake cpu core directory.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void quiet() {
        DebugLog.debug = false;
    }

    private ActivityController<RemoteViewActivity> start(String action) {
        // setup runs the activity's lifecycle up to resumed, so the view is built when the
        // controller returns.
        Intent intent = TileUtils.createActionIntent(app, action, "", "");
        return Robolectric.buildActivity(RemoteViewActivity.class, intent).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(RemoteViewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cpuShowsOneRowPerCoreWithCurrentMaxAndMinFrequency() throws Exception {
        // The view lists the cores of /sys/devices/system/cpu that have cpufreq files (none on some hosts).
        List<File> cores = new ArrayList<>();
        // Collects the host's cores named cpu plus one or two digits that expose scaling_cur_freq,
        // the set the view is expected to list.
        File[] dirs = new File("/sys/devices/system/cpu/").listFiles();
        for (File f : dirs)
            if (f.getName().matches("cpu\\d{1,2}") && new File(f, "cpufreq/scaling_cur_freq").exists()) cores.add(f);
        RemoteViewActivity a = start("cpu").get();
        int rows = 0;
        // Rows are spread over four lists; their total must equal the core count capped at 12,
        // e.g. 16 cores give 12 rows and a host without cpufreq gives 0.
        for (int list : new int[]{R.id.list1, R.id.list2, R.id.list3, R.id.list4})
            rows += ((ViewGroup) a.findViewById(list)).getChildCount();
        assertEquals(Math.min(cores.size(), 12), rows);
        if (!cores.isEmpty()) {
            // The first row of list1 is core 0 and must show a non-empty max frequency.
            ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.list1)).getChildAt(0);
            assertEquals("CPU 0", ((TextView) row.findViewById(R.id.cpuName)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.cpuMax)).getText().length() > 0);
        }
        // A core's row values come from its cpufreq files, in MHz
        File core = tmp.newFolder("cpu0");
        // readCpuFreqMhz reads the named file under the core's cpufreq folder and turns kHz into
        // MHz: 2400000 gives 2400.
        new File(core, "cpufreq").mkdirs();
        try (FileWriter w = new FileWriter(new File(core, "cpufreq/cpuinfo_max_freq"))) { w.write("2400000\n"); }
        assertEquals(2400, new RemoteViewFactory(a).readCpuFreqMhz("cpuinfo_max_freq", core.getPath()));
    }

    @Test
    public void batteryShowsStatePercentageIconAndPowerProfileChart() {
        // Turns on the log lines the chart values are read from further down.
        DebugLog.debug = true;
        // Gives screen brightness a known value of 128 before the view is built.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // Sent sticky, so a receiver registered later still gets this state at once: charging on
        // AC at level 42.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42));
        RemoteViewActivity a = start("battery").get();
        assertEquals(app.getString(R.string.charging_ac), text(a, R.id.state));
        assertEquals("42%", text(a, R.id.percentage));
        assertNotNull(((ImageView) a.findViewById(R.id.battery)).getDrawable());
        // The chart is drawn into a 500x200 bitmap.
        BitmapDrawable graph = (BitmapDrawable) ((ImageView) a.findViewById(R.id.graph)).getDrawable();
        assertEquals(500, graph.getBitmap().getWidth());
        assertEquals(200, graph.getBitmap().getHeight());
        // the bars are the platform power profile's values
        double cpu = -1;
        // Keeps the CPU figure of the last CQSD line that starts with CPU and WiFi numbers; it
        // must be positive, i.e. the platform power profile was read.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CQSD")) {
            Matcher m = Pattern.compile("^CPU ([0-9.]+) WiFi ([0-9.]+)").matcher(item.msg);
            if (m.find()) cpu = Double.parseDouble(m.group(1));
        }
        assertTrue("cpu power " + cpu, cpu > 0);
        // the open view follows battery changes
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 41));
        // A new battery broadcast while the view is open; after idling, state and percentage must
        // follow it.
        idle();
        assertEquals(app.getString(R.string.discharging), text(a, R.id.state));
        assertEquals("41%", text(a, R.id.percentage));
    }

    @Test
    public void calculatorButtonsBuildExpressionAndEqualsShowsResultOrError() {
        RemoteViewActivity a = start("calculator").get();
        // Robolectric keeps a PendingIntent's Intent by reference, so all buttons would carry the last
        // "button" extra; each press is sent as the broadcast its PendingIntent carries on a device.
        a.findViewById(R.id.calc_1).performClick();
        // The one real click is checked only for its broadcast action; the press helper then sends
        // the button broadcasts itself.
        assertEquals(RemoteViewFactory.CALCULATOR_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());
        shadowOf(app).clearBroadcastIntents();
        // b removes the last character: 1, 2, +, 3, *, 4, 4 gives 12+3*44, and b leaves 12+3*4.
        press("1", "2", "+", "3", "*", "4", "4", "b");
        assertEquals("12+3*4", text(a, R.id.calculation));
        // = evaluates with * before +: 12+3*4 is 12+12, giving 24.
        press("=");
        assertEquals("24", text(a, R.id.calculation));
        // Two operators in a row followed by = must show the calc_error string.
        press("+", "*", "=");
        assertEquals(app.getString(R.string.calc_error), text(a, R.id.calculation));
        // views built again by the same factory still take each press once
        RemoteViewFactory factory = new RemoteViewFactory(app);
        // Building the calculator views twice from one factory must not make one press count
        // twice: pressing 7 leaves expression at 7, not 77.
        factory.buildRemoteViews("calculator", app, "", false);
        factory.buildRemoteViews("calculator", app, "", false);
        press("7");
        assertEquals("7", factory.expression.toString());
    }

    /**
     * Sends each button as a CALCULATOR_ACTION broadcast with a button extra and idles after each,
     * so presses are handled one at a time in order.
     */
    private void press(String... buttons) {
        for (String b : buttons) {
            app.sendBroadcast(new Intent(RemoteViewFactory.CALCULATOR_ACTION).putExtra("button", b));
            idle();
        }
    }

    @Test
    public void cameraServiceSendsFramesCapturesAJpegAndReleasesOnClose() throws Exception {
        // start returns the controller so the test can pause the activity at the end.
        ActivityController<RemoteViewActivity> controller = start("camera");
        RemoteViewActivity a = controller.get();
        idle();
        // Opening the camera view must start CQSCameraService; Robolectric only records that
        // start, so the test builds the service and calls onStartCommand itself with the same
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CQSCameraService.class.getName(), started.getComponent().getClassName());
        CQSCameraService service = Robolectric.buildService(CQSCameraService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        // The service's private camera field, read by reflection so the test can drive its shadow.
        Camera camera = ReflectionHelpers.getField(service, "camera");
        ShadowCamera shadowCamera = shadowOf(camera);

        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame is width*height*3/2 bytes, e.g. a 640x480 preview gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Eleven frames go through the preview callback; after idling, the capture button must be
        // visible and the preview must hold a drawable.
        for (int i = 0; i < 11; i++) shadowCamera.invokePreviewCallback(frame);
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.capture_image).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.preview)).getDrawable());

        // The photo is expected in DCIM/Camera, created here first; its name must be IMG_, 8
        // digits, an underscore, 6 digits and .jpg.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        a.findViewById(R.id.capture_image).performClick();
        idle();
        String[] photos = dir.list();
        assertEquals(1, photos.length);
        assertTrue(photos[0], photos[0].matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // A capture must also post notification 0 titled photo_taken.
        Notification n = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.photo_taken), shadowOf(n).getContentTitle().toString());

        // Pausing must release the camera and unregister the capture receiver; the loop checks
        // that no registered receiver still listens for CAMERA_CAPTURE.
        controller.pause();
        idle();
        assertTrue(shadowCamera.isReleased());
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertTrue(!w.getIntentFilter().hasAction("com.quinny898.app.customquicksettings.intent.CAMERA_CAPTURE"));
        }
    }
}
