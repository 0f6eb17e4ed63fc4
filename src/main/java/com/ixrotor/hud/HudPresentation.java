package com.ixrotor.hud;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The HUD on a secondary display: polls the native game snapshot, records
 * where the player has been and draws the explored map.
 *
 * Exploration progress is copied per save fingerprint whenever the save
 * files change, and restored when a different fingerprint shows up in play.
 */
public final class HudPresentation extends Presentation {

    /**
     * Polls about 15 times a second (1000 / 66 ≈ 15).
     */
    private static final long POLL_MS = 66;
    /** Autosave interval for the exploration trail. */
    private static final long AUTOSAVE_MS = 10_000;
    /** Two long presses within this window clear (new game). */
    private static final long RESET_WINDOW_MS = 3_000;

    private final File gameDir;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Progress progress;
    private HudView view;

    private String settledFp;     // fingerprint the displayed map belongs to
    /**
     * The last fingerprint seen in play. A restore is only attempted when this changes, so a
     * fingerprint with no stored copy isn't looked up again on every tick.
     */
    private String lastFp;
    /**
     * Stamp of the save files at the previous poll.
     */
    private long saveStamp;
    private long lastSave;
    /**
     * The last in-play snapshot. A save-file change is filed under its fingerprint, even if the
     * game has since left play.
     */
    private GameState lastPlay;
    /**
     * Uptime of the first long press; 0 means not armed.
     */
    private long resetArmed;
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            var gs = NativeState.read();
            if (gs != null) {
                if (gs.inPlay() && !gs.demo) {
                    String fp = gs.fingerprint();
                    // Only on a fingerprint change, so the current map isn't
                    // restored over again on every tick.
                    if (fp != null && !fp.equals(lastFp)) {
                        lastFp = fp;
                        // Skips the restore when this fingerprint's map is already shown. If no
                        // copy is filed, settledFp and the current map stay as they are.
                        if (!fp.equals(settledFp) && progress.restoreFor(fp)) {
                            settledFp = fp;
                            view.invalidate();
                        }
                    }
                    // Runs before record(), so a detected new game is cleared first and the
                    // current room then starts the fresh trail.
                    if (progress.newGame(gs.pickups, gs.stage))
                        view.invalidate();
                    progress.record(gs.roomId(), gs.x, gs.z);
                    lastPlay = gs;
                }
                long stamp = saveStamp();
                // Until an in-play snapshot has been seen, save changes are not filed. The stamp
                // below is still updated, so such a change is never filed later.
                if (stamp != saveStamp && lastPlay != null) {
                    // The save files changed: file the progress under that save.
                    settledFp = lastPlay.fingerprint();
                    progress.keepFor(settledFp);
                }
                saveStamp = stamp;
                view.setConnected(gs.game);
                view.setState(gs);
                // Fetched once; it keeps being retried while the view has none.
                if (!view.hasHeartbeat())
                    view.setHeartbeat(NativeState.readHeartbeat());
            } else {
                view.setConnected(false);
            }
            long now = SystemClock.uptimeMillis();
            // Runs even while disconnected; save() writes nothing when nothing changed.
            if (now - lastSave > AUTOSAVE_MS) {
                progress.save();
                lastSave = now;
            }
            // An armed reset expires after the window and its prompt is cleared.
            if (resetArmed != 0 && now - resetArmed > RESET_WINDOW_MS) {
                resetArmed = 0;
                view.setMessage(null);
            }
            // Reschedules itself; onStop removes the pending run.
            ui.postDelayed(this, POLL_MS);
        }
    };

    public HudPresentation(Context context, Display display, File gameDir) {
        super(context, display);
        this.gameDir = gameDir;
    }

    /** A cheap change stamp over the .sav slot files. */
    private long saveStamp() {
        long h = 0;
        File[] fs = new File(gameDir, "saves").listFiles();
        if (fs != null)
            for (File f : fs) {
                if (!f.getName().endsWith(".sav")) continue;
                // Both modification time and size feed the stamp, so a rewrite that changes either
                // one changes it. A missing saves folder gives 0.
                h = h * 31 + f.lastModified() * 7 + f.length();
            }
        return h;
    }

    /** The HUD screen: a PRESENTATION-category display other than
     * {@code exclude} that isn't private, preferring one that is on. Null when
     * nothing qualifies. */
    public static Display findDisplay(Context context, Display exclude) {
        DisplayManager m = context.getSystemService(DisplayManager.class);
        Display fallback = null;
        for (Display d : m.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            // Displays are compared by id.
            if (exclude != null && d.getDisplayId() == exclude.getDisplayId()) continue;
            if ((d.getFlags() & Display.FLAG_PRIVATE) != 0) continue;
            // Prefer a display that is on.
            if (d.getState() == Display.STATE_ON) return d;
            if (fallback == null) fallback = d;
        }
        return fallback;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on and never let this window take focus.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress = new Progress(getContext().getFilesDir());
        view = new HudView(getContext(), progress);
        view.setOnLongClickListener(v -> { longPress(); return true; });
        setContentView(view);
        File items = new File(gameDir, "items");
        items.mkdirs();
        view.setItemDir(items);
        // Baseline taken at creation, so saves that already exist don't count as a change on the
        // first poll.
        saveStamp = saveStamp();
        loadMaps();
    }

    @Override protected void onStart() {
        super.onStart();
        ui.post(poll);
    }

    @Override protected void onStop() {
        // Polling stops before the final save, so no tick records after it.
        ui.removeCallbacks(poll);
        if (progress != null) progress.save();
        super.onStop();
    }

    private void loadMaps() {
        String mapJson = readText(new File(gameDir, "mapdata.json"));
        String gameMapJson = readText(new File(gameDir, "gamemap.json"));
        try {
            // If parsing throws, setMap isn't called and only the error message is set.
            view.setMap(mapJson != null ? MapData.parse(mapJson) : null);
            if (mapJson == null)
                view.setMessage("Copy mapdata.json and gamemap.json to the game folder");
        } catch (Exception e) {
            view.setMessage("mapdata.json couldn't be read");
        }
        // The game map is optional.
        try {
            view.setGameMap(gameMapJson != null ? GameMap.parse(gameMapJson) : null);
        } catch (Exception e) {
            view.setGameMap(null);
        }
    }

    /** First long press arms, second within the window clears. */
    private void longPress() {
        long now = SystemClock.uptimeMillis();
        // A second press within the window clears; a later press arms again instead.
        if (resetArmed != 0 && now - resetArmed <= RESET_WINDOW_MS) {
            resetArmed = 0;
            progress.clear();
            view.setMessage(null);
            view.invalidate();
        } else {
            resetArmed = now;
            view.setMessage("Long-press again to clear explored rooms (new game)");
        }
    }

    private static String readText(File f) {
        // Null for a missing or unreadable file; loadMaps treats both as absent.
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            return new String(Io.readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
