/*
 * Starts each older AppIntro screen and the SetupActivityN guide under Robolectric, then checks
 * the slides they show and how they end: the result code, whether they finish, the activity they
 * start, and the stored tiles and preference flag they change. start and done share one pattern.
 * Each builds and sets up the activity and drains the main looper so posted work runs, then jumps
 * to the last slide and presses its done button. SetupActivityN is driven instead by
 * TileUpdateReceiver broadcasts that name a tile slot.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.paolorotolo.appintro.AppIntro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The older intro screens and the native-tile setup guide: their slides and the results they set. */
@RunWith(RobolectricTestRunner.class)
public class OldIntroScreensTest {
    /**
     * setup() runs create, start and resume; idling the main looper afterwards lets slides added
     * by posted work appear before getSlides is read.
     */
    private static <T extends AppIntro> T start(Class<T> c) {
        T a = Robolectric.buildActivity(c).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void done(AppIntro a) {
        // Jumps to the last slide so that the button pressed is done rather than next; idling lets
        // the pager settle before the click.
        a.getPager().setCurrentItem(a.getSlides().size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nIntroShowsThreeSlidesThenResetsTilesAndOpensMainScreen() {
        // A tile is stored before the intro so the assertion below can show that finishing the
        // intro removes every stored tile.
        new Tile("Old", 1, "plus", "0", "", "0", "", "", "false", "false").save();
        AppIntroActivityN a = start(AppIntroActivityN.class);
        assertEquals(3, a.getSlides().size());
        done(a);
        assertEquals(0, Tile.listAll(Tile.class).size());
        // The flag is read from the private preferences file named after the package plus _prefs.
        assertTrue(a.getSharedPreferences(a.getPackageName() + "_prefs", Context.MODE_PRIVATE).getBoolean("hasSeenNIntro", false));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Only after the dialog's positive button is pressed is MainActivity expected to start and
        // the intro to finish.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void incompatibleScreenExitsCancelled() {
        AppIntroActivityRoot a = start(AppIntroActivityRoot.class);
        // A single slide, whose content is incompatible_c formatted with the text of
        // incompatible_b.
        assertEquals(1, a.getSlides().size());
        TextView content = (TextView) a.findViewById(R.id.content);
        assertEquals(a.getString(R.string.incompatible_c, a.getString(R.string.incompatible_b)), content.getText().toString());
        done(a);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void warningNeedsAcceptBeforeDoneReturnsOk() {
        AppIntroActivityWarn a = start(AppIntroActivityWarn.class);
        Button done = (Button) a.findViewById(R.id.done);
        // Done starts disabled; ticking the accept checkbox is what enables it.
        assertFalse(done.isEnabled());
        ((CheckBox) a.findViewById(R.id.accept)).setChecked(true);
        assertTrue(done.isEnabled());
        done(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // A second instance checks the other exit: skip returns RESULT_CANCELED and finishes.
        AppIntroActivityWarn b = start(AppIntroActivityWarn.class);
        b.findViewById(R.id.skip).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
    }

    @Test
    public void rootRequiredScreenOnlyExits() {
        AppIntroRootActivity a = start(AppIntroRootActivity.class);
        assertEquals(1, a.getSlides().size());
        Button exit = (Button) a.findViewById(R.id.done);
        // The done button is relabelled with the exit string, and pressing it only finishes the
        // screen.
        assertEquals(a.getString(R.string.exit), exit.getText().toString());
        exit.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void setupGuideFinishesOkWhenItsSlotReports() {
        Context app = RuntimeEnvironment.getApplication();
        SetupActivityN add = Robolectric.buildActivity(SetupActivityN.class,
                new Intent(app, SetupActivityN.class).putExtra("tile", 3)).setup().get();
        // The first step's title is add_tile_n formatted with the slot number from the tile extra,
        // here 3.
        assertEquals(add.getString(R.string.add_tile_n, 3), ((TextView) add.findViewById(R.id.stepper0_title)).getText().toString());
        // A TILE_UPDATE for another slot (4) must leave the guide open; only slot 3 finishes it
        // with RESULT_OK.
        app.sendBroadcast(new Intent(TileUpdateReceiver.TILE_UPDATE).putExtra("tile", 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());
        app.sendBroadcast(new Intent(TileUpdateReceiver.TILE_UPDATE).putExtra("tile", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());

        // With delete set, the guide waits for TILE_DELETE for its slot rather than TILE_UPDATE.
        SetupActivityN delete = Robolectric.buildActivity(SetupActivityN.class,
                new Intent(app, SetupActivityN.class).putExtra("tile", 3).putExtra("delete", true)).setup().get();
        app.sendBroadcast(new Intent(TileUpdateReceiver.TILE_DELETE).putExtra("tile", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        assertTrue(delete.isFinishing());
    }
}
