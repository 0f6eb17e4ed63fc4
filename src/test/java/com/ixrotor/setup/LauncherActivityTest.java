/*
 * Runs LauncherActivity under Robolectric with the native library folder pointed at stubs/native
 * and game files written into the app's external files folder. Each test builds the screen and
 * finds buttons, images and the status line in its flattened view tree. It then clicks and waits,
 * while a build runs off the main thread, until GameActivity starts or the status changes. Results
 * are checked in the app's files folder: built libraries, their markers and the map data.
 */
package com.ixrotor.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrotor.game.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private Application app;
    private File folder;
    private LauncherActivity launcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory, so builds use what lies there.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        folder = app.getExternalFilesDir(null);
    }

    private List<View> screen() {
        // Each call builds a new activity, so views from an earlier call belong to the earlier
        // launcher.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        List<View> views = new ArrayList<>();
        collect(launcher.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static <T extends View> T find(List<View> views, Class<T> type, int index) {
        // Returns the index-th view of the type in depth-first order, or null when there are
        // fewer.
        return type.cast(views.stream().filter(type::isInstance).skip(index).findFirst().orElse(null));
    }

    /** The status line, under the progress bar. */
    private static String status(List<View> views) {
        // Relies on the status TextView coming straight after the progress bar in that order.
        return ((TextView) views.get(views.indexOf(find(views, ProgressBar.class, 0)) + 1)).getText().toString();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1200 rounds of 50 ms, about a minute; each idles the main looper so work posted
        // from the build's thread runs before the check.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private Intent started() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        until(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(GameActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private void write(String name, byte[] data) throws Exception {
        Files.write(new File(folder, name).toPath(), data);
    }

    @Test
    public void offersPlainButtonsWithoutTitleArt() {
        List<View> views = screen();
        assertEquals("ResidentEvil3.exe", find(views, Button.class, 0).getText());
        assertEquals("RE3_MERCE.exe", find(views, Button.class, 1).getText());
        // With no archives there is no title art, so both games get plain named buttons.
        assertNull(find(views, ImageView.class, 0));
        // The manifest's label and icon, from the packaged resources.
        assertEquals("Game on device", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertTrue(app.getApplicationInfo().loadIcon(app.getPackageManager()) instanceof AdaptiveIconDrawable);
    }

    @Test
    public void showsTheTitleArtAndAButtonForAMissingImage() throws Exception {
        // TITLEU.DAT holds one title only.
        write("Rofs4.dat", Archives.rofs(Map.of("TITLEU.DAT", Archives.tim(4, 2, (short) 0x7C00),
                "SELE_BGU.TIM", Archives.tim(8, 4, (short) 0x001F))));
        List<View> views = screen();
        // The 8-wide background comes first and the 4-wide title second; with a single title only
        // RE3_MERCE.exe keeps a button.
        assertEquals(8, find(views, ImageView.class, 0).getDrawable().getIntrinsicWidth());
        assertEquals(4, find(views, ImageView.class, 1).getDrawable().getIntrinsicWidth());
        assertEquals("RE3_MERCE.exe", find(views, Button.class, 0).getText());
        assertNull(find(views, Button.class, 1));
    }

    @Test
    public void saysWhichFileToCopyWhenTheExeIsMissing() {
        List<View> views = screen();
        find(views, Button.class, 0).performClick();
        // With no exe the click only names the file to copy and the folder; nothing starts.
        assertEquals("Copy ResidentEvil3.exe into " + folder, status(views));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void buildsOnTheFirstPickAndStartsAtOnceOnTheNext() throws Exception {
        // The file on disk is lower case, and the ResidentEvil3.exe button still finds it.
        write("residentevil3.exe", "MZ the game".getBytes());
        List<View> views = screen();
        find(views, Button.class, 0).performClick();
        assertEquals(View.VISIBLE, find(views, ProgressBar.class, 0).getVisibility());
        assertEquals("ResidentEvil3.exe", started().getStringExtra(GameActivity.EXTRA_EXE));
        assertEquals(1000, find(views, ProgressBar.class, 0).getProgress());
        assertTrue(new File(app.getFilesDir(), "game/libmain.so").isFile());
        assertTrue(new File(app.getFilesDir(), "game/built.txt").isFile());
        assertTrue(Files.readString(new File(folder, "re3build.log").toPath()).contains("linked in"));
        // The built library must load into this process.
        System.load(new File(app.getFilesDir(), "game/libmain.so").getPath());

        new File(folder, "residentevil3.exe").delete();
        // Once the build is done a pick starts at once, with the exe gone.
        find(views, Button.class, 0).performClick();
        assertEquals("ResidentEvil3.exe", started().getStringExtra(GameActivity.EXTRA_EXE));
    }

    @Test
    public void aFailedBuildKeepsTheEarlierLibraryAndAPickTriesAgain() throws Exception {
        File lib = new File(app.getFilesDir(), "game/libmerce.so");
        lib.getParentFile().mkdirs();
        Files.writeString(lib.toPath(), "earlier");
        write("RE3_MERCE.exe", "not an exe".getBytes());
        List<View> views = screen();
        find(views, Button.class, 1).performClick();
        until(() -> status(views).contains("mercebuild.log"));
        // After the failure the status names mercebuild.log and begins with the tool's exit.
        assertTrue(status(views), status(views).startsWith("python failed (exit 1): lifter:"));
        // The failed build leaves the earlier library's content untouched.
        assertEquals("earlier", Files.readString(lib.toPath()));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        write("RE3_MERCE.exe", "MZ now".getBytes());
        find(views, Button.class, 1).performClick();
        // A later pick builds again, and with this exe the game starts.
        started();
    }

    @Test
    public void writesMapDataFromTheArchivesBeforeTheGameStarts() throws Exception {
        OnDeviceBuild.Game merce = OnDeviceBuild.Game.MERCE;
        File lib = OnDeviceBuild.library(app, merce);
        lib.getParentFile().mkdirs();
        lib.createNewFile();
        String version = new String(app.getAssets().open("toolchain.version").readAllBytes()).trim();
        // The marker holds merce.sha() and the packaged toolchain version, so the existing library
        // counts as built and the pick starts without a build.
        Files.writeString(new File(lib.getParentFile(), merce.marker).toPath(), merce.sha() + " " + version);
        write("Rofs1.dat", Archives.rofs(Map.of("TITLEU.DAT", new byte[4])));
        // Archives without a room script give no map data and no file.
        assertFalse(MapExport.export(folder));
        assertFalse(new File(folder, "mapdata.json").exists());

        write("Rofs2.dat", Archives.rofs(Map.of("r10a.rdt", Archives.room())));
        find(screen(), Button.class, 1).performClick();
        assertEquals("RE3_MERCE.exe", started().getStringExtra(GameActivity.EXTRA_EXE));
        // r10a becomes room 10A and its door leads to 10B; each rect adds the size to the corner,
        // as 1000 + 500 and -2000 + 300 for the door, and 100 + 50 and 200 + 60 for the item.
        assertEquals("{\"rooms\":[{\"id\":\"10A\",\"stage\":0,\"doors\":[{\"rect\":[1000,-2000,1500,-1700],"
                + "\"target\":\"10B\",\"key\":3,\"when\":[{\"ck\":[[9,3,1]],\"else\":false}],\"lock\":7}],"
                + "\"items\":[{\"rect\":[100,200,150,260],\"flag\":44,\"spot\":12,\"when\":[]}]}]}",
                Files.readString(new File(folder, "mapdata.json").toPath()));
    }
}
