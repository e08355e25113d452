/*
 * Tests the two place searches, WeatherClient and WeatherService, and the weather expanded views
 * built by RemoteViewFactory, against a local HTTP server. Before each test WeatherServer.start(0)
 * opens the server on a free port, and the weather.server system property is set to its address so
 * the clients reach it. After each test the server stops and the property is cleared, so no
 * address carries into the next test. Searches return TileModels.TileEntry lists. The expanded
 * views are applied again and again until the forecast text shows up.
 */
package com.quinny898.app.customquicksettings.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.view.View;

import com.quinny898.app.customquicksettings.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import weatherserver.WeatherServer;

/** Place search and the weather expanded views against the local weather stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPlacesTest {
    final Context context = RuntimeEnvironment.getApplication();
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system choose a free port; getAddress().getPort() reads the port
        // actually bound.
        server = WeatherServer.start(0);
        System.setProperty("weather.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("weather.server");
    }

    @Test
    public void searchPlacesByNameAndCoordinates() {
        // The first match is exactly Kendal and the second starts with "Kendal ". Its value is
        // seven digits, and the WeatherService search must return the same value for its first
        // match, so both searches share place ids.
        List<TileModels.TileEntry> bbc = new WeatherClient().searchLocations("Kendal");
        assertEquals("Kendal", bbc.get(0).name);
        assertTrue(bbc.get(1).name.startsWith("Kendal "));
        assertTrue(bbc.get(0).value.matches("\\d{7}"));
        List<TileModels.TileEntry> yahoo = new WeatherService().searchPlaces("Kendal");
        assertEquals(3, yahoo.size());
        assertTrue(yahoo.get(0).description.matches("Kendal, \\w+, [\\w ]+"));
        assertEquals(bbc.get(0).value, yahoo.get(0).value);

        // Three places near 54.3, -2.7 are expected. Latitude 95 lies outside -90..90 and must
        // give an empty list rather than an error.
        List<TileModels.TileEntry> near = new WeatherClient().getLocationsNear(54.3, -2.7);
        assertEquals(3, near.size());
        assertTrue(near.get(0).description.matches("\\w+, \\w+"));
        List<TileModels.TileEntry> around = new WeatherService().searchPlacesByCoordinates(54.3, -2.7);
        // WeatherService names a place as the part of the client's name before the first comma
        // plus " (Town)", so "A, B" becomes "A (Town)", and the place id must match.
        assertEquals(near.get(0).name.split(",")[0] + " (Town)", around.get(0).name);
        assertEquals(near.get(0).value, around.get(0).value);
        assertTrue(new WeatherClient().getLocationsNear(95, 0).isEmpty());
        // Names with characters a URL reserves or cannot hold are found too.
        assertEquals("Zürich", new WeatherService().searchPlaces("Zürich").get(0).name);
        assertEquals("Bowness & Windermere", new WeatherService().searchPlaces("Bowness & Windermere").get(0).name);
    }

    @Test
    public void aSingleFoundPlaceIsListed() throws Exception {
        // Yahoo answers one match with a "place" object rather than an array.
        HttpServer one = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server sends the same body to every request: a single place object rather than an
        // array. The description must join name and country content with ", ", and the value must
        // come from woeid.
        one.createContext("/", ex -> {
            byte[] body = ("{\"query\":{\"count\":1,\"results\":{\"place\":{\"name\":\"Kendal\",\"woeid\":\"1234567\","
                    + "\"placeTypeName\":{\"code\":\"7\"},\"country\":{\"content\":\"United Kingdom\"}}}}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        one.start();
        // This replaces the address set in startServer for this test only; stopServer still clears
        // the property afterwards. The finally block stops this server, and the @After method
        // stops the other one.
        System.setProperty("weather.server", "http://127.0.0.1:" + one.getAddress().getPort());
        try {
            List<TileModels.TileEntry> found = new WeatherService().searchPlaces("Kendal");
            assertEquals(1, found.size());
            assertEquals("Kendal, United Kingdom", found.get(0).description);
            assertEquals("1234567", found.get(0).value);
        } finally {
            one.stop(0);
        }
    }

    /**
     * The weather arrives after buildRemoteViews returns. Each of up to 200 rounds runs pending
     * main-looper tasks, applies the views to a fresh FrameLayout and returns once
     * forecast_3_high_low has text. With a 20 ms sleep per round it gives up after about 4 s plus
     * work time.
     */
    private View expanded(String type, String place) {
        RemoteViews views = new RemoteViewFactory(context).buildRemoteViews(type, context, place, false);
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            View v = views.apply(context, new FrameLayout(context));
            if (((TextView) v.findViewById(R.id.forecast_3_high_low)).getText().length() > 0) return v;
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        throw new AssertionError("no weather for " + type);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int degrees(String s) {
        // Cuts everything from the first character that is not a minus sign or a digit, so "12°C"
        // gives 12 and "-3 C" gives -3.
        return Integer.parseInt(s.replaceAll("[^-0-9].*", ""));
    }

    @Test
    public void expandedViewsShowTheComputedWeatherInTheChosenUnit() {
        String id = new WeatherClient().searchLocations("Kendal").get(0).value;
        WeatherClient.CurrentWeather now = new WeatherClient().getCurrentWeather(id);
        List<WeatherClient.ForecastDay> days = new WeatherClient().getThreeDayForecast(id);
        int c = degrees(now.temperature);
        // The parenthesised reading is Fahrenheit. c*9 is integer arithmetic before the float
        // division, so for c = 10 the result is 90/5f+32 = 50, and for c = -3 it is 26.6, which
        // rounds to 27.
        assertEquals(Math.round(c * 9 / 5f + 32), degrees(now.temperatureInParentheses));

        // In Celsius the bbc_weather view shows the temperature string exactly as given, while
        // yahoo_weather shows the same number and ends with C.
        View bbc = expanded("bbc_weather", id);
        assertEquals("Kendal", text(bbc, R.id.weather_place));
        assertEquals(now.temperature, text(bbc, R.id.observation_high_low));
        assertEquals(days.get(2).condition, text(bbc, R.id.forecast_3_condition));
        View yahoo = expanded("yahoo_weather", id);
        assertEquals("Kendal", text(yahoo, R.id.weather_place));
        assertEquals(c, degrees(text(yahoo, R.id.observation_high_low)));
        assertTrue(text(yahoo, R.id.observation_high_low).endsWith("C"));

        // The file named after the package plus "_preferences" is the default preferences file.
        // commit writes synchronously, so the next views built see w_fahrenheit set to true.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("w_fahrenheit", true).commit();
        // In Fahrenheit, bbc_weather shows the client's parenthesised string, while yahoo_weather
        // works out the conversion itself and ends with F.
        assertEquals(now.temperatureInParentheses, text(expanded("bbc_weather", id), R.id.observation_high_low));
        String f = text(expanded("yahoo_weather", id), R.id.observation_high_low);
        assertEquals(Math.round(c * 9 / 5f + 32), degrees(f));
        assertTrue(f.endsWith("F"));
    }
}
