/*
 * Runs GameActivity and RestartActivity under Robolectric, with empty shared libraries compiled
 * before each test where the build would leave them. The tests cover which library starts for
 * which exe, the message when a library is missing, the select-and-start hold that asks
 * RestartActivity for a reset, the check that restarts the game when no frame arrives after focus,
 * the tracker presentation on a second display, and RestartActivity waiting for the old process to
 * exit.
 */
package com.ixrotor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrotor.hud.HudPresentation;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.FrameMetricsBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A real shared library of this machine, where the launcher's build leaves it.
        for (String lib : new String[] {"main", "merce"}) {
            File so = new File(app.getFilesDir(), "game/lib" + lib + ".so");
            so.getParentFile().mkdirs();
            // Requires a C compiler named cc on the machine that runs the tests; compiling
            // /dev/null as C gives a library with no symbols.
            assertEquals(0, new ProcessBuilder("cc", "-shared", "-o", so.getPath(), "-x", "c", "/dev/null")
                    .inheritIO().start().waitFor());
        }
    }

    private static Intent exe(String exe) {
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra(GameActivity.EXTRA_EXE, exe);
    }

    /**
     * Advances the main looper's clock and runs the delayed tasks that fall due, without real time
     * passing.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The game, started and focused, as the launcher starts it. */
    private static ActivityController<GameActivity> play(Intent intent) {
        // Focus is given after setup because the frame check only starts counting once the window
        // has focus.
        return Robolectric.buildActivity(GameActivity.class, intent).setup().windowFocusChanged(true);
    }

    /**
     * Takes the next started activity and requires it to be RestartActivity.
     */
    private Intent restarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Reports one frame's metrics to the window's listeners, then runs whatever that posts.
     */
    private static void drawFrame(GameActivity game) throws Exception {
        shadowOf(game.getWindow()).reportOnFrameMetricsAvailable(new FrameMetricsBuilder().build());
        idle(0);
    }

    @Test
    public void startsTheLibraryOfTheGameTheIntentNames() {
        String files = RuntimeEnvironment.getApplication().getFilesDir() + "/game/";
        // The merce exe selects libmerce; any other exe, or no extra at all, selects libmain with
        // the default exe name.
        for (Intent intent : new Intent[] {exe("RE3_MERCE.exe"), exe("other.exe"), new Intent()}) {
            Robolectric.buildActivity(GameActivity.class, intent).setup();
        }
        var starts = ShadowLog.getLogsForTag("SDL").stream().filter(l -> l.msg.startsWith("main ")).toList();
        assertEquals("main " + files + "libmerce.so [RE3_MERCE.exe]", starts.get(0).msg);
        assertEquals("main " + files + "libmain.so [ResidentEvil3.exe]", starts.get(1).msg);
        assertEquals("main " + files + "libmain.so [ResidentEvil3.exe]", starts.get(2).msg);
    }

    @Test
    public void aMissingLibraryEndsInAMessage() {
        // With the library gone, the activity finishes and its first content child is the error
        // text.
        new File(app.getFilesDir(), "game/libmerce.so").delete();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, exe("RE3_MERCE.exe")).setup().get();
        assertTrue(game.isFinishing());
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("The game could not be loaded"));
    }

    @Test
    public void selectAndStartHeldTwoSecondsResetTheGame() throws Exception {
        GameActivity game = play(exe("RE3_MERCE.exe")).get();
        drawFrame(game);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        idle(1_500);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START));
        idle(1_000);
        assertNull(shadowOf(app).getNextStartedActivity());

        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        idle(1_000);
        game.dispatchKeyEvent(KeyEvent.changeTimeRepeat(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START), 0, 1));
        idle(1_000);
        Intent reset = restarted();
        assertEquals(android.os.Process.myPid(), reset.getIntExtra(RestartActivity.EXTRA_PID, -1));
        assertEquals(0, reset.getIntExtra(GameActivity.EXTRA_TRIES, -1));
        assertEquals("RE3_MERCE.exe", reset.getStringExtra(GameActivity.EXTRA_EXE));
        idle(3_000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void restartsWhenNoFrameIsDrawnInTime() {
        // With no frame within 5 s, the tries count goes from 1 to 2 and the exe is passed on.
        play(exe("RE3_MERCE.exe").putExtra(GameActivity.EXTRA_TRIES, 1));
        idle(5_000);
        Intent restart = restarted();
        assertEquals(2, restart.getIntExtra(GameActivity.EXTRA_TRIES, -1));
        assertEquals("RE3_MERCE.exe", restart.getStringExtra(GameActivity.EXTRA_EXE));
    }

    @Test
    public void aFrameInTimeCancelsTheCheck() throws Exception {
        drawFrame(play(new Intent()).get());
        // After a frame, even 20 s bring no restart.
        idle(20_000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutFocusTheCheckWaits() {
        // 5 s without focus start nothing; 5 s after focus, a restart with tries 1, counted up
        // from no extra.
        var game = Robolectric.buildActivity(GameActivity.class, new Intent()).setup();
        idle(5_000);
        assertNull(shadowOf(app).getNextStartedActivity());
        game.windowFocusChanged(true);
        idle(5_000);
        assertEquals(1, restarted().getIntExtra(GameActivity.EXTRA_TRIES, -1));
    }

    @Test
    public void afterTwoRestartsShowsTheTrackerInstead() {
        ShadowDisplayManager.addDisplay("w800dp-h480dp", 2); // 2: an external display
        // With 2 tries already used, the missed frame shows the tracker on the external display
        // instead of restarting.
        play(new Intent().putExtra(GameActivity.EXTRA_TRIES, 2));
        idle(5_000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof HudPresentation);
    }

    @Test
    public void theTrackerOpensOnASecondScreenAfterTheFirstFrameAndClosesOnStop() throws Exception {
        ShadowDisplayManager.addDisplay("w800dp-h480dp", 2);
        var game = play(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
        drawFrame(game.get());
        var hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof HudPresentation && hud.isShowing());
        game.pause().stop();
        assertFalse(hud.isShowing());
    }

    @Test
    public void withoutASecondScreenTheGameRunsWithoutTheTracker() throws Exception {
        var game = play(new Intent());
        drawFrame(game.get());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void restartWaitsForTheOldProcessThenStartsTheGameAfresh() throws Exception {
        // A sleeping child process plays the old game's pid: nothing starts while it lives. After
        // it exits, the test polls up to 100 × 50 ms for GameActivity with the same tries and exe,
        // a fresh task and a finished RestartActivity.
        Process old = new ProcessBuilder("sleep", "30").start();
        var restart = Robolectric.buildActivity(RestartActivity.class, new Intent()
                .putExtra(RestartActivity.EXTRA_PID, (int) old.pid())
                .putExtra(GameActivity.EXTRA_TRIES, 1)
                .putExtra(GameActivity.EXTRA_EXE, "RE3_MERCE.exe")).setup().get();
        Thread.sleep(500);
        idle(0);
        assertNull(shadowOf(app).getNextStartedActivity());
        old.destroy();
        old.waitFor();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            idle(0);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(GameActivity.EXTRA_TRIES, -1));
        assertEquals("RE3_MERCE.exe", next.getStringExtra(GameActivity.EXTRA_EXE));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(restart.isFinishing());
    }
}
