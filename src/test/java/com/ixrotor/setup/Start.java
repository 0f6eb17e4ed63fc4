package com.ixrotor.setup;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test: runs the launcher in its host, Robolectric, on the game folder
 * named by -Dgame (its files copied into the app's game folder), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the installer sets on a phone: here the stand-in tools.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        File[] files = new File(System.getProperty("game", ".")).listFiles(File::isFile);
        for (File f : files == null ? new File[0] : files) {
            Files.copy(f.toPath(), new File(app.getExternalFilesDir(null), f.getName()).toPath());
        }
        View screen = Robolectric.buildActivity(LauncherActivity.class).setup().get()
                .getWindow().getDecorView();
        System.out.println("The screen shows:");
        print(screen, "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            System.out.println(indent + "image " + ((ImageView) v).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) v).getDrawable().getIntrinsicHeight()
                    + (v.isClickable() ? " (" + v.getContentDescription() + ")" : ""));
        } else if (v instanceof ProgressBar) {
            System.out.println(indent + "progress " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
