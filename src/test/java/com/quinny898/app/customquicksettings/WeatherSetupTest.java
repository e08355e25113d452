/*
 * Robolectric tests for WeatherSetupActivity, run once for each of its two backends, chosen by the
 * boolean "bbc" extra. Each test checks the activity's search results against a direct call to the
 * matching client, WeatherClient when true and WeatherService when false, and both sides query the
 * same local WeatherServer. Searches are made by name through the search box and by coordinates
 * through the location menu and dialogs. A picked place has to come back as a RESULT_OK intent
 * whose "location" extra carries the entry's value. The AsyncTask executor set up in setUp decides
 * when background searches run; the name-search race test replaces it with a queue so it can pick
 * the order in which two searches complete.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.assets.TileModels;
import com.quinny898.app.customquicksettings.assets.WeatherClient;
import com.quinny898.app.customquicksettings.assets.WeatherService;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import weatherserver.WeatherServer;

/** WeatherSetupActivity: place search by name and by coordinates against the local weather stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherSetupTest {
    /**
     * Started fresh for each test and stopped in tearDown; the
     * unknownPlaceOrServerDownShowsNothingFound test also stops it partway through to reproduce an
     * unreachable server.
     */
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask's background work at once on the test thread, so a search has
        // finished its network call when the triggering call returns; its result is still
        // delivered through the main looper, which is why idle() follows.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Port 0 leaves the choice to the system; the real port is read back from the server
        // address on the next line.
        server = WeatherServer.start(0);
        // Set before any client or activity is built in the tests, and cleared in tearDown so the
        // address does not carry into other test classes.
        System.setProperty("weather.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("weather.server");
    }

    /**
     * In paused-looper mode posted work, including AsyncTask results, only runs when the main
     * looper is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start, resume and becoming visible before the
     * looper is drained.
     */
    private static WeatherSetupActivity open(boolean bbc) {
        WeatherSetupActivity a = Robolectric.buildActivity(WeatherSetupActivity.class,
                new Intent().putExtra("bbc", bbc)).setup().get();
        idle();
        return a;
    }

    private static void type(WeatherSetupActivity a, String text) {
        ((TextView) a.findViewById(R.id.search)).setText(text);
        // Drains the search that the text change started, so the adapter holds its results before
        // layout.
        idle();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerView);
        // A RecyclerView has no child views until it is measured and laid out; the fixed 1080 by
        // 2000 size lets getChildCount() stand for the number of results.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
    }

    /**
     * Calls the menu handler directly with the location item's id rather than going through a real
     * menu.
     */
    private static void useMyLocation(WeatherSetupActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.location));
        idle();
    }

    @Test
    public void searchByNameAndByCoordinatesReturnsLocationCode() throws Exception {
        // The same steps run against the BBC backend and then the other one.
        for (boolean bbc : new boolean[]{true, false}) {
            // Queries the running server directly, so the expected list comes from the same data
            // the activity receives.
            List<TileModels.TileEntry> expected = bbc ? new WeatherClient().searchLocations("Kendal")
                    : new WeatherService().searchPlaces("Kendal");
            WeatherSetupActivity a = open(bbc);
            type(a, "Kendal");
            RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerView);
            // Only holds while every result row fits in the 2000-pixel-high layout, since
            // off-screen rows are never created.
            assertEquals(expected.size(), rv.getChildCount());
            assertEquals(expected.get(1).name, ((TextView) rv.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
            ((View) rv.getChildAt(1).findViewById(android.R.id.text1).getParent()).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(expected.get(1).value, shadowOf(a).getResultIntent().getStringExtra("location"));

            // No Play services here: the location client never connects, so the place the fused
            // location provider would hand the activity is put where its listener puts it.
            List<TileModels.TileEntry> near = bbc ? new WeatherClient().getLocationsNear(54.3, -2.7)
                    : new WeatherService().searchPlacesByCoordinates(54.3, -2.7);
            // A fresh activity is opened because the first one has already set its result for the
            // name search.
            a = open(bbc);
            Location fix = new Location("fused");
            fix.setLatitude(54.3);
            fix.setLongitude(-2.7);
            searchNear(a, fix);
            // After "Just now" the activity shows its nearby places in a list dialog, which is
            // read as the latest dialog shown.
            MaterialDialog results = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(near.get(2).name, results.getItems().get(2).toString());
            // Calls the dialog's item callback directly for row 2, as a tap on that row would, and
            // idles to let the activity process the selection.
            results.onItemSelected(results, new View(a), 2, results.getItems().get(2), false);
            idle();
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(near.get(2).value, shadowOf(a).getResultIntent().getStringExtra("location"));
        }
    }

    /** The fix the location listener would have stored, then "Use my location" → "Just now". */
    private void searchNear(WeatherSetupActivity a, Location fix) throws Exception {
        // Reflection writes the private lastLocation field; the field name has to match the
        // activity's declaration or getDeclaredField throws.
        Field f = WeatherSetupActivity.class.getDeclaredField("lastLocation");
        f.setAccessible(true);
        f.set(a, fix);
        // The menu opens a dialog whose negative button chooses the stored location, pressed on
        // the following line.
        useMyLocation(a);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
    }

    @Test
    public void unknownPlaceOrServerDownShowsNothingFound() throws Exception {
        WeatherSetupActivity a = open(true);
        // Without Play services no location arrives: asking for it gives the app's own message.
        useMyLocation(a);
        assertEquals(a.getString(R.string.auto_location_unable), ShadowToast.getTextOfLatestToast());
        // A numeric string that matches no place name, so the name search returns no rows and the
        // empty-state view appears.
        type(a, "12345");
        assertEquals(View.VISIBLE, a.findViewById(R.id.nothing_found).getVisibility());

        // From here every request fails to connect, and both backends are expected to degrade to
        // the empty state rather than crash or finish.
        server.stop(0);
        for (boolean bbc : new boolean[]{true, false}) {
            a = open(bbc);
            type(a, "Kendal");
            assertEquals(View.VISIBLE, a.findViewById(R.id.nothing_found).getVisibility());
            Location fix = new Location("fused");
            // A Location created without coordinates sits at 0,0; with the server down the
            // coordinate search must still open its dialog, only with no items.
            searchNear(a, fix);
            // An empty dialog plus isFinishing() being false shows no result was returned for a
            // failed lookup.
            assertEquals(0, ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().size());
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void staleSearchFinishingLastKeepsNewerResults() {
        // Replaces the inline executor from setUp for this test only: tasks are collected in
        // submission order and run by hand.
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        for (boolean bbc : new boolean[]{true, false}) {
            List<TileModels.TileEntry> expected = bbc ? new WeatherClient().searchLocations("Keswick")
                    : new WeatherService().searchPlaces("Keswick");
            WeatherSetupActivity a = open(bbc);
            // Drops anything queued while the activity was being set up, so index 0 is the Kendal
            // search and index 1 the Keswick search.
            queued.clear();
            ((TextView) a.findViewById(R.id.search)).setText("Kendal");
            ((TextView) a.findViewById(R.id.search)).setText("Keswick");
            // The newer search answers first, the superseded one after it.
            queued.get(1).run();
            // Completes the superseded Kendal search last, after Keswick has already answered.
            queued.get(0).run();
            // Both results are posted to the main looper in completion order, Keswick first and
            // then Kendal, so this delivers the stale answer after the newer one.
            idle();
            RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerView);
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 2000);
            // The row count and the first row's value must match Keswick, meaning the late Kendal
            // result did not replace the list.
            assertEquals(expected.size(), rv.getChildCount());
            ((View) rv.getChildAt(0).findViewById(android.R.id.text1).getParent()).performClick();
            assertEquals(expected.get(0).value, shadowOf(a).getResultIntent().getStringExtra("location"));
        }
    }
}
