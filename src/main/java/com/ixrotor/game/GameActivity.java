package com.ixrotor.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.ixrotor.hud.HudPresentation;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {

    public static final String EXE_RE3 = "ResidentEvil3.exe";
    public static final String EXE_MERCE = "RE3_MERCE.exe";
    public static final String EXTRA_EXE = "exe";

    /**
     * How long after resume the window has to draw its first frame before the game is restarted.
     */
    private static final long FIRST_FRAME_MS = 5000;
    /** Restarts before giving up on the first frame. */
    private static final int FIRST_FRAME_TRIES = 2;
    /**
     * Restart count, carried to RestartActivity and back so it survives the process being killed.
     */
    static final String EXTRA_TRIES = "tries";

    /** How long SELECT + START must be held to trigger a soft reset. */
    private static final long RESET_HOLD_MS = 2000;

    private final Handler ui = new Handler(Looper.getMainLooper());

    private boolean drewFrame;
    private boolean started;

    private boolean selectDown;
    private boolean startDown;
    private boolean resetArmed;

    /**
     * Kept as one instance so removeCallbacks can cancel the same runnable that was posted.
     */
    private final Runnable reset = this::softReset;

    private HudPresentation hud;

    /** Restarts the game if no frame has been drawn in time. */
    private final Runnable drawCheck = this::checkDrawn;

    /** Reports the first frame the window draws. */
    private final Window.OnFrameMetricsAvailableListener frames =
            (window, metrics, dropCount) -> ui.post(this::firstFrame);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        var key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_BUTTON_SELECT || key == KeyEvent.KEYCODE_BUTTON_START) {
            var down = event.getAction() == KeyEvent.ACTION_DOWN;
            if (key == KeyEvent.KEYCODE_BUTTON_SELECT) selectDown = down;
            else startDown = down;
            if (selectDown && startDown) {
                // Key repeats send more ACTION_DOWN events; the armed flag stops each one from
                // posting another reset.
                if (!resetArmed) {
                    resetArmed = true;
                    ui.postDelayed(reset, RESET_HOLD_MS);
                }
            } else if (resetArmed) {
                // Released before the hold time ran out.
                resetArmed = false;
                ui.removeCallbacks(reset);
            }
        }
        // Both buttons still reach SDL; the reset only watches them.
        return super.dispatchKeyEvent(event);
    }

    /** Restarts the game process from scratch. */
    private void softReset() {
        resetArmed = false;
        Log.i("re3", "soft reset");
        restart(0);
    }

    private void restart(int tries) {
        if (hud != null) hud.dismiss();
        // RestartActivity gets this pid and waits for it to vanish before starting the game again.
        startActivity(new Intent(this, RestartActivity.class)
                .putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid())
                .putExtra(EXTRA_TRIES, tries)
                .putExtra(EXTRA_EXE, exe())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void checkDrawn() {
        if (drewFrame) return;
        if (!hasWindowFocus()) {
            // Without focus the window may not draw yet; check again later.
            ui.postDelayed(drawCheck, FIRST_FRAME_MS);
            return;
        }
        // 0 on a first launch; each automatic restart adds one.
        int tries = getIntent().getIntExtra(EXTRA_TRIES, 0);
        // With FIRST_FRAME_TRIES at 2, launches 0, 1 and 2 each get a check, so there are at most
        // two restarts before giving up.
        if (tries >= FIRST_FRAME_TRIES) {
            Log.w("re3", "the window has not drawn; giving up restarting");
            showHud();
            return;
        }
        Log.w("re3", "the window has not drawn: restarting");
        restart(tries + 1);
    }

    private void firstFrame() {
        // The listener can report many frames before it is removed; only the first counts.
        if (drewFrame) return;
        drewFrame = true;
        ui.removeCallbacks(drawCheck);
        getWindow().removeOnFrameMetricsAvailableListener(frames);
        // Outside onStart..onStop the tracker waits; onStart shows it once started.
        if (started) showHud();
    }

    @Override
    protected String[] getLibraries() {
        return new String[] {"SDL2", library(exe())};
    }

    @Override
    protected String[] getArguments() {
        return new String[] {exe()};
    }

    /** Which game this launch runs, as carried on the intent. */
    private String exe() {
        // Any other value, including a missing extra, runs ResidentEvil3.exe.
        return EXE_MERCE.equals(getIntent().getStringExtra(EXTRA_EXE)) ? EXE_MERCE : EXE_RE3;
    }

    public static String library(String exe) {
        // For example, RE3_MERCE.exe loads files/game/libmerce.so.
        return EXE_MERCE.equals(exe) ? "merce" : "main";
    }

    /** Path of the game library built into the app's files. */
    private String builtGame() {
        return getFilesDir() + "/game/lib" + library(exe()) + ".so";
    }

    @Override
    public void loadLibraries() {
        SDL.loadLibrary("SDL2", this);
        // An absolute path, so the game library comes from the app's files rather than the
        // packaged libraries.
        System.load(builtGame());
    }

    @Override
    protected String getMainSharedObject() {
        return builtGame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Frame reports arrive on the UI handler, the same thread as the timers.
        getWindow().addOnFrameMetricsAvailableListener(frames, ui);
        hideBars();
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // In case the first frame has already gone by.
        if (drewFrame) showHud();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (drewFrame) return;
        // Re-arm the first-frame check while nothing has been drawn.
        ui.removeCallbacks(drawCheck);
        ui.postDelayed(drawCheck, FIRST_FRAME_MS);
    }

    @Override
    protected void onPause() {
        // No timer that outlives the window it was armed for.
        ui.removeCallbacks(drawCheck);
        super.onPause();
    }

    @Override
    protected void onStop() {
        started = false;
        if (hud != null) hud.dismiss();
        hud = null;
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideBars();
    }

    private void showHud() {
        // Called from both onStart and firstFrame; the first call wins.
        if (hud != null) return;
        var display = HudPresentation.findDisplay(this, getDisplay());
        if (display == null) {
            Log.i("re3", "no second screen: no tracker");
            return;
        }
        try {
            hud = new HudPresentation(this, display, getExternalFilesDir(null));
            // Forget the panel once the system dismisses it.
            hud.setOnDismissListener(d -> {
                // Only clear the field if it still holds this panel, so a newer panel is not
                // forgotten.
                if (hud == d) hud = null;
            });
            hud.show();
        } catch (WindowManager.InvalidDisplayException e) {
            // The panel was taken between finding it and using it. Lose the tracker, not the
            // game.
            Log.w("re3", "tracker could not open on display " + display.getDisplayId(), e);
            hud = null;
        }
    }

    private void hideBars() {
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController c = getWindow().getInsetsController();
        // The controller can be null; the bars then stay as they are.
        if (c == null) return;
        c.hide(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
