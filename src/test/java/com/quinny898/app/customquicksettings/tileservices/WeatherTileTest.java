/*
 * Tests BBC and Yahoo weather tiles against a local WeatherServer on a free port. The
 * weather.server system property points the code at that server, and WeatherClient supplies the
 * values the labels should match. weatherLabel writes a single live weather action for tile N,
 * starts CQSTileServiceN and polls its label until it leaves "Live". Each case uses a new tile
 * number, so every check gets its own service class and file. The Fahrenheit preference set
 * partway through stays on for all later cases.
 */
package com.quinny898.app.customquicksettings.tileservices;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.service.quicksettings.TileService;

import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.WeatherClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import weatherserver.WeatherServer;

/** BBC and Yahoo weather tiles against the local weather stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTileTest {
    final Application app = RuntimeEnvironment.getApplication();

    private String weatherLabel(int n, String type, int place) throws Exception {
        // switchExtra carries the place id and switchExtraName the weather type. These are the
        // fields these tiles are expected to read.
        JSONObject o = new JSONObject().put("label", "Live").put("iconType", 1).put("iconExtra", "settings").put("greyed", false)
                .put("shortClickType", type).put("shortClickExtra", "").put("shortCollapse", false)
                .put("switchList", "live").put("switchExtra", place).put("switchExtraName", type);
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "tile_" + n + ".json"))) {
            w.write(new JSONArray().put(o).toString());
        }
        // Loaded by name because each tile number is a separate service class.
        Class<? extends TileService> c = Class.forName("com.quinny898.app.customquicksettings.tileservices.CQSTileService" + n).asSubclass(TileService.class);
        TileService s = Robolectric.buildService(c).create().get();
        s.onStartListening();
        // The label can take real time to change, so the loop idles the looper and sleeps 20 ms,
        // up to 250 times, for about five seconds. If the label never changes it returns "Live",
        // and the test's assertion then fails.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            // String.valueOf turns a null label into "null", which also counts as a change.
            String label = String.valueOf(s.getQsTile().getLabel());
            if (!label.equals("Live")) return label;
            Thread.sleep(20);
        }
        return "Live";
    }

    @Test
    public void weatherTilesShowTheTemperatureOrTheErrorText() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads the port back.
        HttpServer server = WeatherServer.start(0);
        System.setProperty("weather.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // The first search result's value is the place id. It is parsed to an int because
            // switchExtra is stored as a number.
            String id = new WeatherClient().searchLocations("Kendal").get(0).value;
            WeatherClient.CurrentWeather now = new WeatherClient().getCurrentWeather(id);
            assertEquals(now.temperature, weatherLabel(1, "bbc_weather", Integer.parseInt(id)));
            // packageName_preferences is the file behind the default shared preferences. commit
            // writes at once, so the next tile sees Fahrenheit.
            app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("w_fahrenheit", true).commit();
            assertEquals(now.temperatureInParentheses, weatherLabel(2, "bbc_weather", Integer.parseInt(id)));
            // The regex keeps only digits and minus signs, so a text such as "(-3°)" becomes "-3",
            // and the Yahoo label is expected to read "-3°F".
            assertEquals(now.temperatureInParentheses.replaceAll("[^-0-9]", "") + "°F", weatherLabel(3, "yahoo_weather", Integer.parseInt(id)));
            // A place the service does not know, then the service down: the tile shows the app's error text.
            assertEquals(app.getString(R.string.weather_error), weatherLabel(4, "bbc_weather", 42));
            assertEquals(app.getString(R.string.weather_error), weatherLabel(5, "yahoo_weather", 42));
            // With the server down, even a known place must show the error text.
            server.stop(0);
            assertEquals(app.getString(R.string.weather_error), weatherLabel(6, "bbc_weather", Integer.parseInt(id)));
        } finally {
            server.stop(0);
            // Clears the property so later tests in the same JVM do not use this server.
            System.clearProperty("weather.server");
        }
    }
}
