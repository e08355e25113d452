/*
 * Builds and refreshes the RemoteViews for the app's quick-settings panels: a CPU frequency list,
 * a battery panel with a power-profile bar chart, a calculator, a camera shutter button and two
 * weather layouts. buildRemoteViews picks a layout by its type string and passes it to a setup
 * routine. When the views are built for System UI, button PendingIntents are created from the
 * System UI package context where possible, and weather is requested by broadcast instead of
 * fetched here. The two AsyncTasks either fill the views they were given or, with no views, pack
 * their results into REMOTE_VIEW_DATA extras; updateWeatherFromIntent unpacks those extras with
 * the same keys. Calculator state lives in the shared expression builder, which
 * handleCalculatorInput changes whenever the registered receiver gets a CALCULATOR_ACTION
 * broadcast.
 */
package com.quinny898.app.customquicksettings.assets;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.RemoteViewActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance keeps the calculator receiver and the last BBC weather bitmaps between calls, so
 * later builds through the same instance can replace them.
 */
public class RemoteViewFactory {
    /**
     * This is both the action of every calculator button intent and the receiver's filter action,
     * so the two must stay equal for presses to arrive.
     */
    public static String CALCULATOR_ACTION = "com.quinny898.app.customquicksettings.intent.CALCULATOR";
    /**
     * handleCalculatorInput checks whether this construction-time context is a RemoteViewActivity
     * before pushing refreshed views, and releaseCamera sends its broadcast through it; most other
     * methods use the context passed to them.
     */
    private final Context context;
    /**
     * Holds the calculator text being typed. Every setupCalculatorView replaces it with a new
     * builder, and the receiver reads the field at press time, so a press always edits the most
     * recent builder.
     */
    public StringBuilder expression;
    private int counter = 0;
    private Camera camera;
    /**
     * These bitmaps are kept across updates so that updateBbcWeatherViews can recycle each one
     * before it loads the replacement.
     */
    private Bitmap observationIcon, forecast1Icon, forecast2Icon, forecast3Icon;
    /**
     * Held so that the next setupCalculatorView can unregister it before registering a new one.
     */
    private BroadcastReceiver calculatorReceiver;

    public RemoteViewFactory(Context context) {
        this.context = context;
    }

    /**
     * Turns a drawable resource into a bitmap for RemoteViews. A BitmapDrawable yields its own
     * bitmap and a VectorDrawable is rasterized; any other drawable type throws
     * IllegalArgumentException to the caller.
     */
    private Bitmap loadDrawableBitmap(Context context, int resource) {
        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(context, resource);
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else if (drawable instanceof VectorDrawable) {
            bitmap = vectorToBitmap((VectorDrawable) drawable);
        } else {
            // updateBatteryView does not catch this exception, while updateBbcWeatherViews
            // swallows it.
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return bitmap;
    }

    /**
     * Rasterizes at the vector's intrinsic pixel size, so a vector with a 24x24 intrinsic size
     * gives a 24x24 ARGB_8888 bitmap.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A freshly loaded drawable has empty bounds and would draw nothing, so the bounds are set
        // to the whole canvas first.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Rebuilds the CPU panel from scratch. Each detected core gets its own child view showing
     * current, max and min MHz, and the children are spread across the column containers three at
     * a time.
     */
    private void populateCpuList(RemoteViews views, Context context) {
        List<String> cpuLocations = listCpuDirectories();
        // Clears the earlier children so that a rebuild does not append duplicates to the lists.
        views.removeAllViews(R.id.list1);
        views.removeAllViews(R.id.list2);
        views.removeAllViews(R.id.list3);
        for (int i = 0; i < cpuLocations.size(); i++) {
            String location = cpuLocations.get(i);
            RemoteViews cpu = new RemoteViews(context.getPackageName(), R.layout.remote_view_cpu_item);
            cpu.setTextViewText(R.id.cpuCurrent, context.getString(R.string.current_mhz, readCpuFreqMhz("scaling_cur_freq", location)));
            cpu.setTextViewText(R.id.cpuMax, context.getString(R.string.max_mhz, readCpuFreqMhz("cpuinfo_max_freq", location)));
            cpu.setTextViewText(R.id.cpuMin, context.getString(R.string.min_mhz, readCpuFreqMhz("cpuinfo_min_freq", location)));
            // The label uses the core's position in the found list, not the digits in the
            // directory name, and listFiles gives no guaranteed order.
            cpu.setTextViewText(R.id.cpuName, "CPU " + i);
            // Up to twelve cores are placed: indices 0-2 go to list1, 3-5 to list2, 6-8 to list3
            // and 9-11 to list4. With eight cores the split is 3, 3 and 2, and a thirteenth core
            // would be built but not added.
            if (i < 3)
                views.addView(R.id.list1, cpu);
            if (i >= 3 && i < 6)
                views.addView(R.id.list2, cpu);
            if (i >= 6 && i < 9)
                views.addView(R.id.list3, cpu);
            if (i >= 9 && i < 12)
                views.addView(R.id.list4, cpu);
        }
    }

    /**
     * Tells the app that a camera view is starting, then wires the shutter image to a
     * CAMERA_CAPTURE broadcast with request code 0.
     */
    private void setupCameraView(RemoteViews views, Context context, Context systemUiContext) {
        DebugLog.log("CQSD", "Setup camera");
        // setPackage limits this broadcast to this package, so only its own receivers get the
        // start signal.
        context.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_W_START")
                .putExtra("camera", true).setPackage(context.getPackageName()));
        views.setImageViewResource(R.id.capture_image, R.drawable.camera_iris);
        // After this fallback, makeButtonIntent builds the PendingIntent from the app context
        // whenever no System UI context could be obtained.
        if (systemUiContext == null)
            systemUiContext = context;
        views.setOnClickPendingIntent(R.id.capture_image, makeButtonIntent(0, context,
                new Intent("com.quinny898.app.customquicksettings.intent.CAMERA_CAPTURE"), systemUiContext));
    }

    /*
        From System UI, ask for the weather by broadcast; otherwise start the fetch task directly
         */
    private void startWeatherFetch(RemoteViews views, Context context, String place, boolean isBbc, boolean systemUI) {
        // In the System UI case nothing is fetched here. The broadcast carries the tile type and
        // the place under the names "type" and "extra", which are the values requestWeatherData
        // takes.
        if (systemUI) {
            DebugLog.log("CQSDW", "Sending weather broadcast");
            context.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_W_START")
                    .putExtra("type", isBbc ? "bbc_weather" : "yahoo_weather").putExtra("extra", place).setPackage(context.getPackageName()));
        } else {
            // Here the task gets the views, so it fills them itself once the fetch ends.
            if (isBbc)
                new BbcWeatherTask(views, context, place).execute();
            else
                new YahooWeatherTask(views, context, place).execute();
        }
    }

    /**
     * Scales the system brightness setting from 0..255 to a fraction; for example, 128 gives 128 /
     * 255 ≈ 0.502. The setting is read as a string and parsed, so a missing or non-numeric value
     * throws, which createPowerChart catches and turns into a null chart.
     */
    private double getScreenBrightness(Context context) {
        int brightness = Integer.parseInt(Settings.System.getString(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS));
        double max = 255;
        return brightness / max;
    }


    private List<String> listCpuDirectories() {
        List<String> dirs = new ArrayList<>();
        File dir = new File("/sys/devices/system/cpu/");
        File[] files = dir.listFiles();

        for (File file : files) {
            // matches() must cover the whole name: "cpu0" and "cpu12" pass, while "cpufreq",
            // "cpuidle" and "cpu123" do not.
            if (file.getName().matches("cpu\\d{1,2}(?!\\d)")) {
                // A core is kept only if its scaling_cur_freq file exists, so directories without
                // that file never appear in the panel.
                File cpufreq = new File(file.getAbsoluteFile() + "/cpufreq/scaling_cur_freq");
                if (cpufreq.exists())
                    dirs.add(file.getAbsolutePath());
            }
        }
        return dirs;
    }


    /**
     * Resets the calculator and, when supported, registers a receiver that feeds button presses to
     * handleCalculatorInput. It then attaches one broadcast PendingIntent per button.
     */
    private void setupCalculatorView(final RemoteViews views, final Context context, Context systemUiContext) {
        expression = new StringBuilder();
        // One Intent object is reused for every button, and each putExtra overwrites the "button"
        // extra just before the matching makeButtonIntent call.
        final Intent broadcast = new Intent(CALCULATOR_ACTION);
        // A receiver is set up only when TileState reports a support level other than 2. Otherwise
        // the buttons are still wired, but this factory registers nothing to handle them.
        if (new TileState().getSupportLevel(context) != 2) {
            // This is captured before the null fallback below, so the receiver passes null when
            // the views are not built for System UI; handleCalculatorInput uses that null to skip
            // its update broadcast.
            final Context receiverSystemUiContext = systemUiContext;
            // A rebuilt view replaces the receiver of the one before, so a press is handled once.
            if (calculatorReceiver != null)
                context.unregisterReceiver(calculatorReceiver);
            context.registerReceiver(calculatorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiveContext, Intent intent) {
                    // The extra holds one of "0"-"9", "*", "-", "/", "+", "=", "." or "b", as set
                    // on the button intents below.
                    String button = intent.getStringExtra("button");
                    // The receiver passes the expression field as it stands at press time, not a
                    // value captured at registration, so it works on whatever builder the latest
                    // setup created.
                    handleCalculatorInput(button, expression, views, receiveContext, receiverSystemUiContext);
                }
            }, new IntentFilter(CALCULATOR_ACTION));
        }
        views.setImageViewResource(R.id.backspace, R.drawable.backspace);
        if (systemUiContext == null)
            systemUiContext = context;
        // Request codes 0 to 16 are all different. Android matches PendingIntents by action and
        // request code and ignores extras, so with FLAG_CANCEL_CURRENT a shared code would cancel
        // the intent already attached to an earlier button.
        views.setOnClickPendingIntent(R.id.calc_0, makeButtonIntent(0, context, broadcast.putExtra("button", "0"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_1, makeButtonIntent(1, context, broadcast.putExtra("button", "1"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_2, makeButtonIntent(2, context, broadcast.putExtra("button", "2"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_3, makeButtonIntent(3, context, broadcast.putExtra("button", "3"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_4, makeButtonIntent(4, context, broadcast.putExtra("button", "4"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_5, makeButtonIntent(5, context, broadcast.putExtra("button", "5"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_6, makeButtonIntent(6, context, broadcast.putExtra("button", "6"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_7, makeButtonIntent(7, context, broadcast.putExtra("button", "7"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_8, makeButtonIntent(8, context, broadcast.putExtra("button", "8"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_9, makeButtonIntent(9, context, broadcast.putExtra("button", "9"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_multiply, makeButtonIntent(10, context, broadcast.putExtra("button", "*"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_subtract, makeButtonIntent(11, context, broadcast.putExtra("button", "-"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_divide, makeButtonIntent(12, context, broadcast.putExtra("button", "/"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_plus, makeButtonIntent(13, context, broadcast.putExtra("button", "+"), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_equals, makeButtonIntent(14, context, broadcast.putExtra("button", "="), systemUiContext));
        views.setOnClickPendingIntent(R.id.calc_point, makeButtonIntent(15, context, broadcast.putExtra("button", "."), systemUiContext));
        // Backspace travels as "b", which handleCalculatorInput treats as a delete rather than as
        // text to append.
        views.setOnClickPendingIntent(R.id.backspace, makeButtonIntent(16, context, broadcast.putExtra("button", "b"), systemUiContext));
    }


    /**
     * Reads the value of a CPU frequency file.
     *
     * @param fileName Name of the file to read.
     * @param cpuLoc   Location of the CPU.
     * @return Frequency in MHz.
     */
    public int readCpuFreqMhz(String fileName, String cpuLoc) {
        // Integer division truncates, so a file holding "1804800" gives 1804 MHz. An IOException
        // leaves value at 0, so the result is then 0.
        int value = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile(cpuLoc + "/cpufreq/" + fileName, "r");
            // trim removes surrounding whitespace such as a trailing newline, which parseInt would
            // otherwise reject.
            String line = reader.readLine().trim();
            value = Integer.parseInt(line);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Return the value in MHz.
        return value / 1000;
    }

    // Prefers the System UI context and falls back to the given context if that is not allowed
    public PendingIntent makeButtonIntent(int requestCode, Context context, Intent intent, Context systemUiContext) {
        // FLAG_CANCEL_CURRENT replaces any matching PendingIntent instead of reusing it, so each
        // rebuild attaches a new one that carries the intent's current extras. A null System UI
        // context goes straight to the app context.
        if (systemUiContext == null)
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        else
            try {
                // If creating the PendingIntent under the System UI package throws
                // SecurityException, the catch repeats the call with the app context, so the
                // caller still gets a PendingIntent.
                return PendingIntent.getBroadcast(systemUiContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            } catch (SecurityException e) {
                return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
    }

    /**
     * Reads the device power profile through reflection, sums its per-component values into eight
     * bars and renders an offscreen bar chart to a bitmap. Any exception, including a reflection
     * failure, makes it return null.
     */
    public Bitmap createPowerChart(Context context) {
        try {
            // The class is loaded by name because it is not part of the public SDK, and its
            // constructor takes a Context.
            Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
            Object powerProfileInstance = powerProfile.getConstructor(Context.class).newInstance(context);

            // Each group adds the profile entries for one component; for example, CPU is active +
            // awake + idle. PowerProfileReader performs each key lookup.
            double cpuValue = PowerProfileReader.readValue("cpu.active", powerProfileInstance) +
                    PowerProfileReader.readValue("cpu.awake", powerProfileInstance) +
                    PowerProfileReader.readValue("cpu.idle", powerProfileInstance);
            double wifiValue = PowerProfileReader.readValue("wifi.active", powerProfileInstance) +
                    PowerProfileReader.readValue("wifi.on", powerProfileInstance) +
                    PowerProfileReader.readValue("wifi.scan", powerProfileInstance);
            double gpsValue = PowerProfileReader.readValue("gps.on", powerProfileInstance);
            double btValue = PowerProfileReader.readValue("bluetooth.on", powerProfileInstance) +
                    PowerProfileReader.readValue("bluetooth.active", powerProfileInstance) +
                    PowerProfileReader.readValue("bluetooth.at", powerProfileInstance);
            // Only screen.full scales with brightness. With screen.on 100, screen.full 300 and
            // brightness 128, the bar is 100 + 300 × 0.502 ≈ 250.6.
            double screenValue = PowerProfileReader.readValue("screen.on", powerProfileInstance)
                    + PowerProfileReader.readValue("screen.full", powerProfileInstance) *
                    getScreenBrightness(context);
            double radioValue = PowerProfileReader.readValue("radio.active", powerProfileInstance) +
                    PowerProfileReader.readValue("radio.scanning", powerProfileInstance) +
                    PowerProfileReader.readValue("radio.on", powerProfileInstance);
            double dspAudio = PowerProfileReader.readValue("dsp.audio", powerProfileInstance);
            double dspVideo = PowerProfileReader.readValue("dsp.video", powerProfileInstance);

            DebugLog.log("CQSD", "CPU " + cpuValue + " WiFi " + wifiValue + " GPS " + gpsValue
                    + " BT " + btValue + " screen " + screenValue + " radio " + radioValue + " audio " + dspAudio + " video" + dspVideo);

            ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<>();
            // The x value of each entry is its index into the labels list below, and
            // ChartLabelFormatter relies on this, so a new bar needs a label at the same position.
            entries.add(new com.github.mikephil.charting.data.BarEntry(0f, (float) cpuValue));
            entries.add(new com.github.mikephil.charting.data.BarEntry(1f, (float) wifiValue));
            entries.add(new com.github.mikephil.charting.data.BarEntry(2f, (float) gpsValue));
            entries.add(new com.github.mikephil.charting.data.BarEntry(3f, (float) btValue));
            entries.add(new com.github.mikephil.charting.data.BarEntry(4f, (float) screenValue));
            entries.add(new com.github.mikephil.charting.data.BarEntry(5f, (float) radioValue));
            entries.add(new com.github.mikephil.charting.data.BarEntry(6f, (float) dspAudio));
            entries.add(new com.github.mikephil.charting.data.BarEntry(7f, (float) dspVideo));
            List<String> labels = new ArrayList<>();
            labels.add(context.getString(R.string.graph_cpu));
            labels.add(context.getString(R.string.graph_wifi));
            labels.add(context.getString(R.string.graph_gps));
            labels.add(context.getString(R.string.graph_bt));
            labels.add(context.getString(R.string.graph_screen));
            labels.add(context.getString(R.string.graph_radio));
            labels.add(context.getString(R.string.graph_audio));
            labels.add(context.getString(R.string.graph_video));
            com.github.mikephil.charting.data.BarDataSet dataSet = new com.github.mikephil.charting.data.BarDataSet(entries, "");
            // Values above the bars are hidden, and all bars are drawn white against the dark
            // background set below.
            dataSet.setDrawValues(false);
            dataSet.setColor(Color.WHITE);
            com.github.mikephil.charting.data.BarData barData = new com.github.mikephil.charting.data.BarData(dataSet);
            barData.setBarWidth(0.6f);


            // The chart is never attached to a window, so it must be measured and laid out by hand
            // before it can draw.
            com.github.mikephil.charting.charts.BarChart mChart = new com.github.mikephil.charting.charts.BarChart(context);
            com.github.mikephil.charting.components.Description description = new com.github.mikephil.charting.components.Description();
            description.setText("");
            mChart.setDescription(description);
            mChart.getAxisLeft().setDrawLabels(false);
            mChart.getAxisRight().setDrawLabels(false);
            mChart.getAxisLeft().setDrawGridLines(false);
            mChart.getXAxis().setDrawGridLines(false);
            mChart.getLegend().setEnabled(false);
            mChart.getAxisLeft().setDrawAxisLine(false);
            mChart.setData(barData);
            mChart.getXAxis().setValueFormatter(new ChartLabelFormatter(labels.toArray(new String[labels.size()])));
            mChart.getXAxis().setTextSize(6.0f);
            mChart.getXAxis().setTextColor(Color.WHITE);
            mChart.getXAxis().setDrawAxisLine(false);
            mChart.setGridBackgroundColor(Color.TRANSPARENT);
            mChart.setBackgroundColor(context.getResources().getColor(R.color.blue_grey_900));
            // Uses a fixed size of 500×200 pixels with EXACTLY specs, so the bitmap has that size
            // on any screen.
            mChart.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));


            // layout gives the view its measured bounds, and getChartBitmap draws the chart at
            // that size.
            mChart.layout(0, 0, mChart.getMeasuredWidth(), mChart.getMeasuredHeight());

            return mChart.getChartBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // updateBatteryView receives this null and passes it to setImageViewBitmap unchanged.
        return null;
    }


    /*
    Builds the views for the given tile type, or returns null for an unknown type
     */
    public RemoteViews buildRemoteViews(String type, Context context, String extra, boolean systemUI) {
        // The type strings are all different, so at most one branch runs even though each is a
        // separate if. type must be non-null because equals is called on it, and an unknown type
        // returns null.
        RemoteViews views = null;
        DebugLog.log("CQSD", type + " " + extra);
        if (type.equals("cpu")) {
            views = new RemoteViews(context.getPackageName(), R.layout.remote_view_cpu);
            populateCpuList(views, context);
        }
        if (type.equals("battery")) {
            views = new RemoteViews(context.getPackageName(), R.layout.remote_view_battery);
            // true asks for the power chart as well as the state text, level and icon.
            updateBatteryView(views, context, true);
        }
        if (type.equals("calculator")) {
            views = new RemoteViews(context.getPackageName(), R.layout.remote_view_calculator);
            // Stays null unless the views are built for System UI and the package context can be
            // created. That null later tells the calculator to refresh locally only.
            Context systemContext = null;
            if (systemUI)
                try {
                    // CONTEXT_IGNORE_SECURITY lets the app create another package's context.
                    // makeButtonIntent then creates PendingIntents under it and falls back to the
                    // app context if that is refused.
                    systemContext = context.createPackageContext("com.android.systemui", Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            setupCalculatorView(views, context, systemContext);
        }
        if (type.equals("bbc_weather")) {
            views = new RemoteViews(context.getPackageName(), R.layout.remote_view_weather_bbc);
            startWeatherFetch(views, context, extra, true, systemUI);
        }
        if (type.equals("yahoo_weather")) {
            views = new RemoteViews(context.getPackageName(), R.layout.remote_view_weather_yahoo);
            startWeatherFetch(views, context, extra, false, systemUI);
        }
        if (type.equals("camera")) {
            views = new RemoteViews(context.getPackageName(), R.layout.remote_view_camera);
            // This is the same System UI context lookup as for the calculator; if it fails, the
            // shutter intent is created from the app context.
            Context systemContext = null;
            if (systemUI)
                try {
                    systemContext = context.createPackageContext("com.android.systemui", Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            setupCameraView(views, context, systemContext);
        }
        return views;
    }

    public void releaseCamera() {
        // Unlike the start broadcasts, this one has no package restriction. The camera is released
        // afterwards, and only if this factory holds one.
        context.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_CLOSING"));
        if (camera != null)
            camera.release();
    }

    /**
     * Rebuilds weather objects from REMOTE_VIEW_DATA extras and renders them. The key names must
     * match the ones written by each task's deliverResult, and any absent extra reads as null.
     */
    public void updateWeatherFromIntent(Intent data, String type, RemoteViews views, Context context) {
        // A type other than the two weather types matches neither branch and changes nothing.
        if (type.equals("bbc_weather")) {
            WeatherClient weatherClient = new WeatherClient();
            WeatherClient.CurrentWeather observation = weatherClient.createCurrentWeather();
            observation.condition = data.getStringExtra("observationCondition");
            observation.temperature = data.getStringExtra("observationTemperatureC");
            observation.temperatureInParentheses = data.getStringExtra("observationTemperatureF");
            observation.pressure = data.getStringExtra("observationPressure");
            observation.windSpeed = data.getStringExtra("observationWindspeedMph");
            observation.windSpeedKmh = data.getStringExtra("observationWindspeedKph");
            observation.windDirection = data.getStringExtra("observationWindDirection");
            observation.humidity = data.getStringExtra("observationHumidity");
            observation.visibility = data.getStringExtra("observationVisibility");
            observation.location = data.getStringExtra("observationPlace");

            List<WeatherClient.ForecastDay> forecasts = new ArrayList<>();
            // Always builds three days to match the three forecast slots the update method fills;
            // a day the sender left out has only null fields.
            for (int i = 0; i < 3; i++) {
                WeatherClient.ForecastDay forecast = weatherClient.createForecastDay();
                forecast.dayName = data.getStringExtra("day" + i + "Day");
                forecast.condition = data.getStringExtra("day" + i + "Condition");
                forecast.maxTemperature = data.getStringExtra("day" + i + "maxTemperatureC");
                forecast.minTemperature = data.getStringExtra("day" + i + "minTemperatureC");
                forecast.maxTemperatureInParentheses = data.getStringExtra("day" + i + "maxTemperatureF");
                forecast.minTemperatureInParentheses = data.getStringExtra("day" + i + "minTemperatureF");
                forecast.pressure = data.getStringExtra("day" + i + "Pressure");
                forecast.windSpeed = data.getStringExtra("day" + i + "WindspeedMph");
                forecast.windSpeedKmh = data.getStringExtra("day" + i + "WindspeedKph");
                forecast.windDirection = data.getStringExtra("day" + i + "WindDirection");
                forecast.humidity = data.getStringExtra("day" + i + "Humidity");
                forecast.visibility = data.getStringExtra("day" + i + "Visibility");
                forecasts.add(forecast);
            }
            DebugLog.log("CQSDW", "Done converting");
            updateBbcWeatherViews(views, observation, forecasts, context);
        } else if (type.equals("yahoo_weather")) {
            // Yahoo data carries one temperature per field, already in the unit chosen at fetch
            // time, so no unit choice happens here.
            WeatherService weatherService = new WeatherService();
            WeatherService.CurrentWeather observation = weatherService.createCurrentWeather();
            observation.condition = data.getStringExtra("observationCondition");
            observation.code = data.getStringExtra("observationConditionCode");
            observation.temperature = data.getStringExtra("observationTemperature");
            observation.pressure = data.getStringExtra("observationPressure");
            observation.windSpeed = data.getStringExtra("observationWindspeed");
            observation.windDirection = data.getStringExtra("observationWindDirection");
            observation.humidity = data.getStringExtra("observationHumidity");
            observation.city = data.getStringExtra("observationPlace");

            List<WeatherService.ForecastDay> forecasts = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                WeatherService.ForecastDay forecast = weatherService.createForecastDay();
                forecast.day = data.getStringExtra("day" + i + "Day");
                forecast.text = data.getStringExtra("day" + i + "Condition");
                forecast.code = data.getStringExtra("day" + i + "ConditionCode");
                forecast.high = data.getStringExtra("day" + i + "maxTemperature");
                forecast.low = data.getStringExtra("day" + i + "minTemperature");
                forecasts.add(forecast);
            }

            DebugLog.log("CQSDW", "Done converting");
            updateYahooWeatherViews(views, forecasts, observation, context);
        }
    }

    /**
     * Reads the last sticky battery broadcast for status, plug type and level, and optionally
     * renders the power chart. It then sets the state text, the percentage and the battery icon.
     */
    public void updateBatteryView(RemoteViews views, Context context, boolean withChart) {
        boolean isCharging;
        boolean usbCharge;
        boolean acCharge;
        boolean wirelessCharge;

        // With a null receiver and ACTION_BATTERY_CHANGED, registerReceiver registers nothing and
        // returns the last sticky battery intent, which is read synchronously below.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BatteryManager mBatteryManager =
                (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // The current readings are only logged and are not shown in the views.
        DebugLog.log("CQSD", "Battery: " + mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE));
        DebugLog.log("CQSD", "Battery: " + mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));

        // With false, only the text and icon are refreshed, which skips measuring and drawing a
        // whole chart.
        if (withChart) {
            Bitmap chart = createPowerChart(context);
            DebugLog.log("CQSD", "Bitmap:" + String.valueOf(chart != null));
            views.setImageViewBitmap(R.id.graph, chart);
        }
        // A -1 default means the status or plug type is unknown. It matches none of the constants,
        // so it counts as not charging and no plug branch fires.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        if (!isCharging) {
            views.setTextViewText(R.id.state, context.getString(R.string.discharging));
        } else {
            // If the device is charging from a plug type other than USB, AC or wireless, the state
            // text is left as it was before.
            if (usbCharge)
                views.setTextViewText(R.id.state, context.getString(R.string.charging_usb));
            if (acCharge)
                views.setTextViewText(R.id.state, context.getString(R.string.charging_ac));
            if (wirelessCharge)
                views.setTextViewText(R.id.state, context.getString(R.string.charging_wireless));
        }

        // EXTRA_LEVEL is used directly as a percentage, so 57 shows "57%", and the same level
        // picks the icon below.
        views.setTextViewText(R.id.percentage, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) + "%");
        int resource = BatteryIconResolver.resolve(context, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
                isCharging);
        DebugLog.log("CQSD", "Resource " + context.getResources().getResourceName(resource));
        // This call is not inside a catch, so an unsupported drawable type from the resolver
        // throws out of updateBatteryView.
        views.setImageViewBitmap(R.id.battery, loadDrawableBitmap(context, resource));
    }

    public void updateBbcWeatherViews(RemoteViews views, WeatherClient.CurrentWeather observation,
                                      List<WeatherClient.ForecastDay> forecasts, Context context) {
        try {
            // Reads the preferences file named after the package with "_preferences", the same
            // file and "w_fahrenheit" key that YahooWeatherTask reads.
            SharedPreferences appSettings = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            boolean w_fahrenheit = appSettings.getBoolean("w_fahrenheit", false);

            // Each icon from the previous call is recycled to free its pixels before the new
            // bitmap is loaded into its field.
            if (observationIcon != null)
                observationIcon.recycle();
            if (forecast1Icon != null)
                forecast1Icon.recycle();
            if (forecast2Icon != null)
                forecast2Icon.recycle();
            if (forecast3Icon != null)
                forecast3Icon.recycle();
            views.setTextViewText(R.id.weather_place, observation.location);
            // The observation icon depends on the time of day through isNightTime, while each
            // forecast icon below passes whether that day has a maximum temperature as the same
            // flag.
            observationIcon = loadDrawableBitmap(context, WeatherClient.getWeatherIconRes(observation.condition, WeatherClient.isNightTime()));
            views.setImageViewBitmap(R.id.observation_condition_icon, observationIcon);
            views.setTextViewText(R.id.observation_condition, observation.condition);
            views.setTextViewText(R.id.observation_high_low, w_fahrenheit ? observation.temperatureInParentheses : observation.temperature);
            views.setTextViewText(R.id.observation_wind_speed, observation.windSpeed + " " + observation.windDirection);
            views.setTextViewText(R.id.observation_humidity, context.getString(R.string.humidity, observation.humidity));

            // The forecasts list must hold at least three days; a shorter list throws here, and
            // the exception is swallowed by the catch at the end.
            WeatherClient.ForecastDay forecast1 = forecasts.get(0);
            views.setTextViewText(R.id.forecast_1_day, forecast1.dayName);
            forecast1Icon = loadDrawableBitmap(context,
                    WeatherClient.getWeatherIconRes(forecast1.condition, forecast1.maxTemperature != null));
            views.setImageViewBitmap(R.id.forecast_1_icon, forecast1Icon);
            views.setTextViewText(R.id.forecast_1_condition, forecast1.condition);
            // A day with no maximum temperature shows only the low string, instead of the high and
            // low strings joined by a space.
            if (forecast1.maxTemperature != null)
                views.setTextViewText(R.id.forecast_1_high_low, context.getString(R.string.high, w_fahrenheit ? forecast1.maxTemperatureInParentheses : forecast1.maxTemperature) + " " +
                        context.getString(R.string.low, w_fahrenheit ? forecast1.minTemperatureInParentheses : forecast1.minTemperature));
            else
                views.setTextViewText(R.id.forecast_1_high_low, context.getString(R.string.low, w_fahrenheit ? forecast1.minTemperatureInParentheses : forecast1.minTemperature));
            views.setTextViewText(R.id.forecast_1_wind_speed,
                    forecast1.windSpeed + " " + forecast1.windDirection);
            views.setTextViewText(R.id.forecast_1_humidity, context.getString(R.string.humidity, forecast1.humidity));

            WeatherClient.ForecastDay forecast2 = forecasts.get(1);
            views.setTextViewText(R.id.forecast_2_day, forecast2.dayName);
            forecast2Icon = loadDrawableBitmap(context,
                    WeatherClient.getWeatherIconRes(forecast2.condition, forecast2.maxTemperature != null));
            views.setImageViewBitmap(R.id.forecast_2_icon, forecast2Icon);
            views.setTextViewText(R.id.forecast_2_condition, forecast2.condition);
            if (forecast2.maxTemperature != null)
                views.setTextViewText(R.id.forecast_2_high_low, context.getString(R.string.high, w_fahrenheit ? forecast2.maxTemperatureInParentheses : forecast2.maxTemperature) + " " +
                        context.getString(R.string.low, w_fahrenheit ? forecast2.minTemperatureInParentheses : forecast2.minTemperature));
            else
                views.setTextViewText(R.id.forecast_2_high_low, context.getString(R.string.low, w_fahrenheit ? forecast2.minTemperatureInParentheses : forecast2.minTemperature));
            views.setTextViewText(R.id.forecast_2_wind_speed,
                    forecast2.windSpeed + " " + forecast2.windDirection);
            views.setTextViewText(R.id.forecast_2_humidity, context.getString(R.string.humidity, forecast2.humidity));

            WeatherClient.ForecastDay forecast3 = forecasts.get(2);
            views.setTextViewText(R.id.forecast_3_day, forecast3.dayName);
            forecast3Icon = loadDrawableBitmap(context,
                    WeatherClient.getWeatherIconRes(forecast3.condition, forecast3.maxTemperature != null));
            views.setImageViewBitmap(R.id.forecast_3_icon, forecast3Icon);
            views.setTextViewText(R.id.forecast_3_condition, forecast3.condition);
            if (forecast3.maxTemperature != null)
                views.setTextViewText(R.id.forecast_3_high_low, context.getString(R.string.high, w_fahrenheit ? forecast3.maxTemperatureInParentheses : forecast3.maxTemperature) + " " +
                        context.getString(R.string.low, w_fahrenheit ? forecast3.minTemperatureInParentheses : forecast3.minTemperature));
            else
                views.setTextViewText(R.id.forecast_3_high_low, context.getString(R.string.low, w_fahrenheit ? forecast3.minTemperatureInParentheses : forecast3.minTemperature));
            views.setTextViewText(R.id.forecast_3_wind_speed,
                    forecast3.windSpeed + " " + forecast3.windDirection);
            views.setTextViewText(R.id.forecast_3_humidity, context.getString(R.string.humidity, forecast3.humidity));
            // The WEATHER broadcast goes out only after all three days are filled. An exception or
            // OutOfMemoryError before this point stops the update with the views partly set and
            // sends no broadcast.
            context.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.WEATHER"));
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
        }
    }

    /**
     * Fills the Yahoo layout, parsing condition codes as integers to pick the icons. Only
     * OutOfMemoryError is caught, so a null or non-numeric code, or fewer than three days, throws
     * to the caller.
     */
    public void updateYahooWeatherViews(RemoteViews views, List<WeatherService.ForecastDay> forecasts,
                                        WeatherService.CurrentWeather observation, Context context) {

        try {
            views.setTextViewText(R.id.weather_place, observation.city);
            // The observation icon uses the current night-time flag, while each forecast icon
            // below passes false.
            views.setImageViewBitmap(R.id.observation_condition_icon, TileUtils.drawableToBitmap(context.getResources().
                    getDrawable(WeatherService.weatherIcon(Integer.parseInt(observation.code), WeatherClient.isNightTime()))));
            views.setTextViewText(R.id.observation_condition, observation.condition);
            views.setTextViewText(R.id.observation_high_low, observation.temperature);
            views.setTextViewText(R.id.observation_wind_speed, observation.windSpeed + " " + observation.windDirection);
            views.setTextViewText(R.id.observation_humidity, context.getString(R.string.humidity, observation.humidity));

            WeatherService.ForecastDay forecast1 = forecasts.get(0);
            views.setTextViewText(R.id.forecast_1_day, forecast1.day);
            views.setImageViewBitmap(R.id.forecast_1_icon, TileUtils.drawableToBitmap(context.getResources().
                    getDrawable(WeatherService.weatherIcon(Integer.parseInt(forecast1.code), false))));
            views.setTextViewText(R.id.forecast_1_condition, forecast1.text);
            views.setTextViewText(R.id.forecast_1_high_low, context.getString(R.string.high, forecast1.high) + " " +
                    context.getString(R.string.low, forecast1.low));

            WeatherService.ForecastDay forecast2 = forecasts.get(1);
            views.setTextViewText(R.id.forecast_2_day, forecast2.day);
            views.setImageViewBitmap(R.id.forecast_2_icon, TileUtils.drawableToBitmap(context.getResources().
                    getDrawable(WeatherService.weatherIcon(Integer.parseInt(forecast2.code), false))));
            views.setTextViewText(R.id.forecast_2_condition, forecast2.text);
            views.setTextViewText(R.id.forecast_2_high_low, context.getString(R.string.high, forecast2.high) + " " +
                    context.getString(R.string.low, forecast2.low));

            WeatherService.ForecastDay forecast3 = forecasts.get(2);
            views.setTextViewText(R.id.forecast_3_day, forecast3.day);
            views.setImageViewBitmap(R.id.forecast_3_icon, TileUtils.drawableToBitmap(context.getResources().
                    getDrawable(WeatherService.weatherIcon(Integer.parseInt(forecast3.code), false))));
            views.setTextViewText(R.id.forecast_3_condition, forecast3.text);
            views.setTextViewText(R.id.forecast_3_high_low, context.getString(R.string.high, forecast3.high) + " " +
                    context.getString(R.string.low, forecast3.low));
            // This broadcast is reached only when every field above was set without an exception.
            context.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.WEATHER"));
        } catch (OutOfMemoryError ignored) {
        }
    }

    /**
     * The tasks are started without views, so each one ends by sending its data in a
     * REMOTE_VIEW_DATA broadcast instead of filling views; any other type is ignored.
     */
    public void requestWeatherData(String type, String extra, Context context) {
        if (type.equals("bbc_weather")) {
            new BbcWeatherTask(null, context, extra).execute();
        } else if (type.equals("yahoo_weather")) {
            new YahooWeatherTask(null, context, extra).execute();
        }
    }

    /**
     * Applies one button press to the expression and updates the calculation text. It refreshes
     * through RemoteViewActivity when the factory's own context is one, and it also broadcasts
     * REMOTE_VIEW_UPDATE when a System UI context was given.
     */
    public void handleCalculatorInput(String input, StringBuilder expression, RemoteViews views, Context context, Context systemUiContext) {
        // Pressing "=" on an empty expression changes nothing, though the update broadcast below
        // may still be sent.
        if (input.equals("=")) {
            if (expression.length() > 0) {
                try {
                    // exp4j parses and evaluates the text: "7/2" gives "3.5", and "6*2" gives
                    // "12.0", which is trimmed to "12" below.
                    de.congrace.exp4j.ExpressionBuilder ex = new de.congrace.exp4j.ExpressionBuilder(expression.toString());
                    String result = String.valueOf(ex.build().calculate());
                    DebugLog.log("CQSD", result);
                    // Only an exact trailing ".0" is cut, so "3.5" and "1.0E10" keep their text.
                    if (result.endsWith(".0"))
                        result = result.substring(0, result.length() - 2);
                    // The result replaces the expression, so the next key continues from it; for
                    // example, "12" followed by "+3" gives "12+3".
                    expression.delete(0, expression.length());
                    expression.append(result);
                    views.setTextViewText(R.id.calculation, expression.toString());
                    if (this.context instanceof RemoteViewActivity)
                        ((RemoteViewActivity) this.context).refreshView(views);
                } catch (Exception e) {
                    // Any parse or evaluation failure replaces the text with the localized error
                    // string, which the next key other than "=" or "b" clears.
                    expression.delete(0, expression.length());
                    expression.append(context.getString(R.string.calc_error));
                    views.setTextViewText(R.id.calculation, expression.toString());
                    if (this.context instanceof RemoteViewActivity)
                        ((RemoteViewActivity) this.context).refreshView(views);
                }
            }
        } else if (!input.equals("b")) {
            // Typing after an error starts fresh instead of appending to the message, but
            // backspace edits the error string one character at a time.
            if (expression.toString().equals(context.getString(R.string.calc_error)))
                expression.delete(0, expression.length());
            expression.append(input);
            DebugLog.log("CQSD", expression.toString());
            views.setTextViewText(R.id.calculation, expression.toString());
            if (this.context instanceof RemoteViewActivity)
                ((RemoteViewActivity) this.context).refreshView(views);
        } else if (expression.length() > 0) {
            // This branch runs only for "b" when there is text, so backspace on an empty
            // expression does nothing.
            expression.deleteCharAt(expression.length() - 1);
            DebugLog.log("CQSD", expression.toString());
            views.setTextViewText(R.id.calculation, expression.toString());
            if (this.context instanceof RemoteViewActivity)
                ((RemoteViewActivity) this.context).refreshView(views);
        }
        // Null here means the views were not built for System UI, so the local refresh above is
        // all that happens.
        if (systemUiContext != null) {
            context.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_UPDATE"));
            DebugLog.log("CQSD", "Sending update broadcast");
        }
    }

    /**
     * Maps bar x positions to label text. The value is truncated to an int index, so 2.0 and 2.9
     * both give labels[2], and an x outside 0-7 throws ArrayIndexOutOfBoundsException.
     */
    public class ChartLabelFormatter implements com.github.mikephil.charting.formatter.IAxisValueFormatter {
        private String[] labels;

        public ChartLabelFormatter(String[] labels) {
            this.labels = labels;
        }

        @Override
        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
            return labels[(int) value];
        }
    }

    /**
     * Fetches Yahoo weather off the main thread. It then either renders into the views it was
     * given or, with null views, broadcasts the results as extras.
     */
    private class YahooWeatherTask extends AsyncTask<Void, Void, Void> {
        private final RemoteViews views;
        private final Context context;
        private final String query;
        private WeatherService.CurrentWeather observation;
        private List<WeatherService.ForecastDay> forecast;

        public YahooWeatherTask(RemoteViews views, Context context, String query) {
            this.views = views;
            this.context = context;
            this.query = query;
        }

        @Override
        protected Void doInBackground(Void... params) {
            WeatherService weatherService = new WeatherService();
            // The Fahrenheit choice is made at fetch time here. The BBC path instead carries both
            // units and chooses when rendering.
            SharedPreferences appSettings = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            boolean w_fahrenheit = appSettings.getBoolean("w_fahrenheit", false);
            WeatherService.WeatherData data = weatherService.getWeather(query, w_fahrenheit);
            // If getWeather returned null, the dereference throws and is swallowed, leaving
            // observation and forecast null. deliverResult then fails inside its own catch, and
            // nothing is shown or sent.
            try {
                observation = data.current;
                forecast = data.forecast;
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so the view update or broadcast happens
            // there.
            deliverResult(result);
        }

        public void deliverResult(Void result) {
            try {
                if (views != null)
                    updateYahooWeatherViews(views, forecast, observation, context);
                else {
                    Intent i = new Intent();
                    // The action and keys must match the yahoo branch of updateWeatherFromIntent,
                    // which reads exactly these names for days 0 to 2.
                    i.setAction("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_DATA");
                    i.putExtra("type", "yahoo_weather");
                    i.putExtra("observationCondition", observation.condition);
                    i.putExtra("observationConditionCode", observation.code);
                    i.putExtra("observationTemperature", observation.temperature);
                    i.putExtra("observationPressure", observation.pressure);
                    i.putExtra("observationWindDirection", observation.windDirection);
                    i.putExtra("observationWindspeed", observation.windSpeed);
                    i.putExtra("observationHumidity", observation.humidity);
                    i.putExtra("observationPlace", observation.city);

                    // Days are numbered from 0, giving keys such as "day0Day" and
                    // "day2maxTemperature". This local counter hides the field of the same name.
                    for (int counter = 0; counter < forecast.size(); counter++) {
                        WeatherService.ForecastDay day = forecast.get(counter);
                        i.putExtra("day" + counter + "Day", day.day);
                        i.putExtra("day" + counter + "Condition", day.text);
                        i.putExtra("day" + counter + "ConditionCode", day.code);
                        i.putExtra("day" + counter + "maxTemperature", day.high);
                        i.putExtra("day" + counter + "minTemperature", day.low);
                    }
                    context.sendBroadcast(i);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Follows the same flow as YahooWeatherTask for the BBC source, fetching current conditions
     * and the three-day forecast with two separate calls.
     */
    private class BbcWeatherTask extends AsyncTask<Void, Void, Void> {
        private final RemoteViews views;
        private final Context context;
        private final String query;
        private WeatherClient.CurrentWeather observation;
        private List<WeatherClient.ForecastDay> forecast;

        public BbcWeatherTask(RemoteViews views, Context context, String query) {
            this.views = views;
            this.context = context;
            this.query = query;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A failure in either call is swallowed. If the forecast call fails after the
            // observation succeeded, observation is set and forecast stays null.
            try {
                WeatherClient weatherClient = new WeatherClient();
                observation = weatherClient.getCurrentWeather(query);
                forecast = weatherClient.getThreeDayForecast(query);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            deliverResult(result);
        }

        public void deliverResult(Void result) {
            try {
                if (views != null)
                    updateBbcWeatherViews(views, observation, forecast, context);
                else {
                    Intent i = new Intent();
                    // Both Celsius and Fahrenheit strings, and both mph and km/h speeds, are sent
                    // so that the receiving side can pick units from the preference when
                    // rendering.
                    i.putExtra("type", "bbc_weather");
                    i.setAction("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_DATA");
                    i.putExtra("observationCondition", observation.condition);
                    i.putExtra("observationTemperatureC", observation.temperature);
                    i.putExtra("observationTemperatureF", observation.temperatureInParentheses);
                    i.putExtra("observationPressure", observation.pressure);
                    i.putExtra("observationWindspeedMph", observation.windSpeed);
                    i.putExtra("observationWindspeedKph", observation.windSpeedKmh);
                    i.putExtra("observationWindDirection", observation.windDirection);
                    i.putExtra("observationHumidity", observation.humidity);
                    i.putExtra("observationVisibility", observation.visibility);
                    i.putExtra("observationPlace", observation.location);
                    // Keys follow the pattern "day<i>..." with i starting at 0, matching the BBC
                    // branch of updateWeatherFromIntent.
                    for (int counter = 0; counter < forecast.size(); counter++) {
                        WeatherClient.ForecastDay day = forecast.get(counter);
                        i.putExtra("day" + counter + "Day", day.dayName);
                        i.putExtra("day" + counter + "Condition", day.condition);
                        i.putExtra("day" + counter + "maxTemperatureC", day.maxTemperature);
                        i.putExtra("day" + counter + "minTemperatureC", day.minTemperature);
                        i.putExtra("day" + counter + "maxTemperatureF", day.maxTemperatureInParentheses);
                        i.putExtra("day" + counter + "minTemperatureF", day.minTemperatureInParentheses);
                        i.putExtra("day" + counter + "Pressure", day.pressure);
                        i.putExtra("day" + counter + "WindspeedMph", day.windSpeed);
                        i.putExtra("day" + counter + "WindspeedKph", day.windSpeedKmh);
                        i.putExtra("day" + counter + "WindDirection", day.windDirection);
                        i.putExtra("day" + counter + "Humidity", day.humidity);
                        i.putExtra("day" + counter + "Visibility", day.visibility);
                    }
                    DebugLog.log("CQSDW", "Done processing, sending broadcast back");
                    context.sendBroadcast(i);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
