/*
 * Drives the second-screen tracker end to end under Robolectric. open() adds an external display,
 * shows a HudPresentation on it and takes its HudView. ShadowNativeState plays the game: it serves
 * snapshot JSON and a heartbeat, and it records each request. Tests set the shadow's fields and
 * advance the main looper with poll so the view picks them up. They then read what the view drew,
 * through a ShadowCanvas or, in native graphics mode, through real pixels. Taps are aimed at drawn
 * text, and files in the game folder and the app's files folder carry map data, saves and
 * progress.
 */
package com.ixrotor.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDisplayManager;

/** The tracker as GameActivity opens it on a second screen, with the game stood in for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeState.class)
public class HudPresentationTest {
    /**
     * A new activity is built in each setUp; its external files folder serves as the game folder
     * for map data, pictures and saves.
     */
    private Activity activity;
    private File gameDir;
    private HudView view;

    @Before
    public void setUp() {
        // The shadow's state is static and outlives a test, so it is cleared first: loaded goes
        // back to true and the snapshot to null.
        ShadowNativeState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gameDir = activity.getExternalFilesDir(null);
    }

    private void open() {
        // The display must exist before findDisplay runs, because the presentation is placed on a
        // display other than the activity's own.
        ShadowDisplayManager.addDisplay("w800dp-h480dp", 2); // 2: an external display
        var hud = new HudPresentation(activity, HudPresentation.findDisplay(activity, activity.getDisplay()), gameDir);
        hud.show();
        // Lets the first layout and polling run in simulated time before the view is read.
        poll(100);
        // The HudView is taken as the first child of the content frame; every test depends on that
        // layout.
        view = (HudView) ((ViewGroup) hud.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void poll(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due in that time;
        // poll(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The game reports play in a room of stage 0, with the given fields on top. */
    private static void play(int room, String more) {
        // Fields in more come after the defaults, so a key such as hp can appear twice; the tests
        // expect the later value to count, as hp 30 then gives Caution.
        ShadowNativeState.snapshot = "{\"stage\":0,\"room\":" + room + ",\"camera\":0,\"mode\":1,"
                + "\"hp\":200,\"facing\":0,\"pos\":[1000,0,2000],\"pickups\":1,"
                + "\"slots\":[[2,15],[47,1]],\"equip\":[0,2]" + more + "}";
    }

    private ShadowCanvas draw() {
        var canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The shadow canvas records each text, path and circle that was drawn, for later counting
        // and reading.
        return shadowOf(canvas);
    }

    private List<String> texts() {
        var c = draw();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < c.getTextHistoryCount(); i++) out.add(c.getDrawnTextEvent(i).text);
        return out;
    }

    private void tap(String label) {
        var c = draw();
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            var e = c.getDrawnTextEvent(i);
            if (!e.text.equals(label)) continue;
            long t = SystemClock.uptimeMillis();
            // A drawn text's x, y is its left end on the baseline, so 2 px right and 2 px up lands
            // inside the label; a down and an up make one tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, e.x + 2, e.y - 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, e.x + 2, e.y - 2, 0));
            poll(0);
            return;
        }
        // The failure lists every drawn text, so it shows which labels were on screen.
        fail("no " + label + " in " + texts());
    }

    private String progress() throws Exception {
        File f = new File(activity.getFilesDir(), "progress.txt");
        // The file is in the app's internal files folder, not the game folder; if it is absent the
        // result is empty, so contains checks simply fail.
        return f.isFile() ? Files.readString(f.toPath()) : "";
    }

    @Test
    public void drawsTheStateWhileConnectedAndWaitsWhileNot() {
        ShadowNativeState.names.put(47, "Ink ribbon");
        open();
        assertEquals(List.of("Waiting for the game…", "Copy mapdata.json and gamemap.json to the game folder"), texts());

        play(3, ",\"hp\":30");
        poll(100);
        // A snapshot alone draws no path; one path appears only after a heartbeat arrives.
        assertEquals(0, draw().getPathPaintHistoryCount());
        ShadowNativeState.heartbeat = new byte[] {0, (byte) 200, 10};
        poll(100);
        assertEquals(1, draw().getPathPaintHistoryCount());
        // Handgun's name appears even though only 47 is in names; two spaces separate a name from
        // its count.
        assertTrue(texts().containsAll(List.of("Caution", "Handgun  15", "Ink ribbon  1", "Sort")));

        // A snapshot with game false sends the view back to waiting and drops the play state.
        ShadowNativeState.snapshot = "{\"game\":false}";
        poll(100);
        assertEquals("Waiting for the game…", texts().get(0));
        assertFalse(texts().contains("Caution"));
    }

    @Test
    public void showsItemPicturesWhereTheFolderHasThem() throws Exception {
        ShadowNativeState.names.put(2, "Handgun");
        ShadowNativeState.names.put(47, "Ink ribbon");
        File items = new File(gameDir, "items");
        items.mkdirs();
        Files.write(new File(items, "47.png").toPath(), new byte[] {1});
        open();
        play(3, "");
        poll(100);
        List<String> texts = texts();
        assertTrue(texts.contains("Handgun  15"));
        // With 47.png present, that item shows only its count 1 in text, while Handgun, which has
        // no file, keeps its text label.
        assertFalse(texts.contains("Ink ribbon  1"));
        assertTrue(texts.contains("1"));
    }

    @Test
    public void recordsExplorationAndSavesIt() throws Exception {
        open();
        play(3, "");
        // The long poll gives the view time to write progress.txt; room 3 of stage 0 is recorded
        // as 103, and pos x 1000, z 2000 as cell 1,3.
        poll(11_000);
        assertTrue(progress().contains("\n103 1,3"));
    }

    @Test
    public void filesProgressUnderTheSaveAndRestoresIt() throws Exception {
        open();
        play(3, "");
        poll(100);
        File save = new File(gameDir, "saves/slot1.sav");
        save.getParentFile().mkdirs();
        Files.writeString(save.toPath(), "at 103");
        poll(100);
        play(4, "");
        poll(100);
        Files.writeString(save.toPath(), "at 104 now");
        poll(100);
        // Each new content of slot1.sav, written while in a different room, adds one entry under
        // the app's saves folder, so two writes give two entries.
        assertEquals(2, new File(activity.getFilesDir(), "saves").list().length);
        assertTrue(progress().isEmpty());

        play(3, ""); // the first save loaded
        poll(100);
        // The progress kept with the first save comes back, so 103 is there and 104, seen only
        // after that save, is not.
        assertTrue(progress().contains("103"));
        assertFalse(progress().contains("104"));
    }

    @Test
    public void aNewGameClearsTheExploredRooms() throws Exception {
        open();
        play(3, "");
        poll(11_000);
        // pickups dropping to 0 after exploring counts as a new game, and the saved rooms are
        // cleared at once.
        play(5, ",\"pickups\":0");
        poll(100);
        assertFalse(progress().contains("103"));
    }

    @Test
    public void twoLongPressesWithinThreeSecondsClear() throws Exception {
        open();
        play(3, "");
        poll(11_000);
        view.performLongClick();
        assertTrue(texts().contains("Long-press again to clear explored rooms (new game)"));
        // 3.5 s passes the three-second window, so the prompt is gone and the next long press
        // counts as a first one again.
        poll(3_500);
        assertFalse(texts().contains("Long-press again to clear explored rooms (new game)"));
        view.performLongClick();
        assertTrue(progress().contains("103"));
        poll(1_000);
        view.performLongClick();
        // This second press within one second clears the rooms and saves at once.
        assertFalse(progress().contains("103"));
    }

    private void write(String name, String text) throws Exception {
        // Single quotes keep the JSON readable in source and become double quotes before writing.
        Files.writeString(new File(gameDir, name).toPath(), text.replace('\'', '"'));
    }

    @Test
    public void drawsTheRoomFromTheGameMap() throws Exception {
        write("gamemap.json", "{'sets':[{'set':0,'scale':10,'bounds':[0,0,100,100],'backdrop':[0,0,100,100],"
                + "'rooms':{'a':{'anchor':[50,40,1000,2000],'floor':[10,10,20,20],'edge':[],'detail':[]}}}],"
                + "'links':{'103':[0,'a']},'names':{'103':'Hall'}}");
        open();
        play(3, "");
        poll(100);
        var c = draw();
        // pos x 1000, z 2000 equals the anchor's world point, so the only circle lands on the
        // anchor's map point 50, 40.
        assertEquals(1, c.getCirclePaintHistoryCount());
        assertEquals(50, c.getDrawnCircle(0).centerX, 0);
        assertEquals(40, c.getDrawnCircle(0).centerY, 0);
        assertTrue(texts().contains("Hall"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsDoorsAndItemsFromMapDataWhereTheGameMapHasNoRoom() throws Exception {
        // Left of the player a locked door, right a door whose condition fails; above an item
        // still there, below one taken.
        write("mapdata.json", "{'rooms':[{'id':'103','stage':0,'doors':["
                + "{'rect':[-1000,-100,-800,100],'target':'104','lock':5},"
                + "{'rect':[800,-100,1000,100],'target':'105','lock':0,'when':[{'ck':[[9,1,1]]}]}],"
                + "'items':[{'rect':[-100,800,100,1000],'flag':0},{'rect':[-100,-1000,100,-800],'flag':1}]}]}");
        open();
        // The player stands at the origin. Array 9 has only bit 0 set, so the right door's check
        // of bit 1 fails. Item flag bit 1 is set, which marks the lower item, with flag 1, as
        // taken.
        play(3, ",'pos':[0,0,0],'flags':{'9':'00000080'},'item_flags':'00000040'".replace('\'', '"'));
        poll(100);
        var bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        long sumX = 0, sumY = 0, n = 0;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 800; x++) {
                // The player is located by averaging the positions of the pixels in the player's
                // marker colour.
                if (bitmap.getPixel(x, y) == 0xFF00E5FF) { sumX += x; sumY += y; n++; }
            }
        }
        int px = (int) (sumX / n), py = (int) (sumY / n);
        List<Integer> left = new ArrayList<>(), right = new ArrayList<>(), up = new ArrayList<>(), down = new ArrayList<>();
        // The row scan starts at x 320 and splits at the player; the column scan covers the full
        // height.
        for (int x = 320; x < 800; x++) (x < px ? left : right).add(bitmap.getPixel(x, py));
        for (int y = 0; y < 480; y++) (y < py ? up : down).add(bitmap.getPixel(px, y));
        // The locked door shows to the left, the right door leaves no colour, and the remaining
        // item shows above, so larger z is drawn higher.
        assertTrue(left.contains(0xFFE53935));
        assertFalse(right.contains(0xFF43A047));
        assertTrue(up.contains(0xFFFFD400));
        assertFalse(down.contains(0xFFFFD400));
    }

    @Test
    public void saysWhenMapDataIsUnreadable() throws Exception {
        // A truncated array stops map data from parsing; the view reports this as a line of text.
        Files.writeString(new File(gameDir, "mapdata.json").toPath(), "{\"rooms\": [");
        open();
        assertTrue(texts().contains("mapdata.json couldn't be read"));
    }

    @Test
    public void sendsActionsAndShowsTheirResults() {
        open();
        play(3, ",\"act\":[4,1]");
        poll(100);
        tap("Handgun  15");
        // 47 has no entry in names here, so its label shows the id instead.
        tap("47  1");
        tap("Sort");
        assertEquals(List.of("combine 21 2 0", "use 47", "sort"), ShadowNativeState.requests);

        ShadowNativeState.names.put(24, "Grenade rounds");
        // This act opens a choice; after the tap on 25 the request is sent and Grenade rounds is
        // no longer listed.
        play(3, ",\"act\":[5,9,24,25]");
        poll(100);
        assertTrue(texts().contains("Choose what to load"));
        tap("25");
        assertEquals("combine 21 2 2", ShadowNativeState.requests.get(3));
        assertFalse(texts().contains("Grenade rounds"));
        // A snapshot without act keeps the choice on screen and shows no result line.
        play(3, "");
        poll(100);
        assertTrue(texts().contains("Choose what to load"));
        assertFalse(texts().contains("Result 0"));

        play(3, ",\"act\":[6,1],\"slots\":[[1,0]],\"equip\":[0,1]");
        poll(100);
        assertTrue(texts().contains("Done"));
        tap("Knife");
        // Tapping the knife while Done is shown sends nothing, so the count stays at four.
        assertEquals(4, ShadowNativeState.requests.size());

        ShadowNativeState.loaded = false;
        tap("Sort");
        ShadowNativeState.loaded = true;
        poll(100);
        // Clearing loaded makes the shadow throw UnsatisfiedLinkError; the error doesn't reach the
        // test, and after a poll the view reports that the library is not loaded.
        assertTrue(texts().contains("The game library is not loaded"));
    }
}
