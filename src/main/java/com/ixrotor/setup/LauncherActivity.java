/*
 * Offers one choice per game, shown as title art from the game folder where it exists. A pick
 * needs either a library that OnDeviceBuild reports ready or the game's exe in the folder. A
 * background thread builds the library when needed, reporting into the bar and status on the UI
 * thread, then writes the map data and starts GameActivity with the exe name. The choices stay
 * disabled while that runs and are enabled again on success or failure.
 */
package com.ixrotor.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrotor.game.GameActivity;

import java.io.File;

/**
 * Picks a game, builds its library on the first pick, writes the map data, and starts it.
 */
public class LauncherActivity extends Activity {

    /** The game folder: the user's game files, and the build logs. */
    private File folder;
    private LinearLayout games;
    private ProgressBar bar;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folder = getExternalFilesDir(null);
        TitleArt art = TitleArt.load(folder);

        games = new LinearLayout(this);
        games.setGravity(Gravity.CENTER);
        // Without title art both games show as plain buttons.
        addChoice(OnDeviceBuild.Game.RE3, art == null ? null : art.re3);
        addChoice(OnDeviceBuild.Game.MERCE, art == null ? null : art.merce);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Out of 1000, so a build fraction f shows as f × 1000.
        bar.setMax(1000);
        bar.setVisibility(View.GONE);
        status = new TextView(this);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.addView(games);
        column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        column.addView(status);

        FrameLayout root = new FrameLayout(this);
        // Added first so that the column is drawn over the backdrop.
        if (art != null && art.backdrop != null) {
            ImageView backdrop = new ImageView(this);
            backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backdrop.setImageBitmap(art.backdrop);
            root.addView(backdrop);
        }
        root.addView(column);
        setContentView(root);
    }

    /** The game's title image, or a plain button where there is none. */
    private void addChoice(OnDeviceBuild.Game game, Bitmap title) {
        View choice;
        if (title != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(title);
            image.setAdjustViewBounds(true);
            image.setContentDescription(game.exe);
            choice = image;
        } else {
            Button button = new Button(this);
            button.setText(game.exe);
            choice = button;
        }
        choice.setOnClickListener(v -> pick(game));
        // Zero width with weight 1 splits the row evenly between the choices.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(16, 16, 16, 16);
        games.addView(choice, lp);
    }

    private void pick(OnDeviceBuild.Game game) {
        // A ready library needs no exe: the game starts even when its exe is gone from the folder.
        boolean ready = OnDeviceBuild.ready(this, game);
        File exe = find(game.exe);
        if (!ready && exe == null) {
            status.setText("Copy " + game.exe + " into " + folder);
            return;
        }
        // Disabled so that a second pick cannot start while this one runs.
        setChoicesEnabled(false);
        if (!ready) {
            bar.setProgress(0);
            bar.setVisibility(View.VISIBLE);
        }
        // Building and writing files happen off the UI thread; every view update is posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                if (!ready) {
                    OnDeviceBuild.build(this, game, exe, new OnDeviceBuild.Progress() {
                        @Override public void fraction(double f) {
                            runOnUiThread(() -> bar.setProgress((int) (f * 1000)));
                        }

                        @Override public void step(String what) {
                            runOnUiThread(() -> status.setText(what));
                        }
                    });
                }
                // Runs for ready games too; MapExport.export returns at once when mapdata.json
                // already exists.
                exportMap();
                runOnUiThread(() -> start(game));
            } catch (Exception e) {
                Log.w(OnDeviceBuild.TAG, "build failed", e);
                runOnUiThread(() -> {
                    status.setText(e.getMessage() + "\nSee " + new File(folder, game.log));
                    bar.setVisibility(View.GONE);
                    setChoicesEnabled(true);
                });
            }
        }).start();
    }

    /** The game's exe in the folder, its name matched ignoring case, or null. */
    private File find(String name) {
        // listFiles gives null when the folder cannot be listed, and then no exe is found.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().equalsIgnoreCase(name)) return f;
            }
        }
        return null;
    }

    /** The tracker's map data; the game runs without it. */
    private void exportMap() {
        try {
            MapExport.export(folder);
        } catch (Exception e) {
            Log.w(OnDeviceBuild.TAG, "mapdata.json could not be written", e);
        }
    }

    /**
     * Resets the screen first, so the choices are enabled again when the user comes back from the
     * game.
     */
    private void start(OnDeviceBuild.Game game) {
        bar.setVisibility(View.GONE);
        status.setText("");
        setChoicesEnabled(true);
        startActivity(new Intent(this, GameActivity.class).putExtra(GameActivity.EXTRA_EXE, game.exe));
    }

    private void setChoicesEnabled(boolean enabled) {
        for (int i = 0; i < games.getChildCount(); i++) games.getChildAt(i).setEnabled(enabled);
    }
}
