/*
 * Draws the tracker screen and turns taps into game requests. The setters store the latest state,
 * heartbeat samples, map data, message and connection flag, then invalidate. onDraw repaints
 * everything from those fields and rebuilds the parallel boxes and actions lists on each pass, so
 * performClick matches the last ACTION_DOWN point against what was drawn last. setState compares
 * each action sequence number with the previous one to show the outcome text and, after a reload
 * this view sent, the two load options. The map area uses the game's own map set when gameMap
 * links the current room, and otherwise the MapData rooms with the explored cells from progress.
 */
package com.ixrotor.hud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The tracker's screen: health status and heartbeat, weapon and inventory, the map of the current
 * room, and messages. Taps on the weapon, a slot or Sort send actions to the game.
 */
final class HudView extends View {

    /**
     * Indexed directly by state.status() together with STATUS_COLORS, so both arrays must keep the
     * same length and order; indexes 1 and 2 read alike but take different colours.
     */
    private static final String[] STATUS = {"Fine", "Caution", "Caution", "Danger", "Poison", "Virus"};
    private static final int[] STATUS_COLORS = {
        0xFF43A047, 0xFFFDD835, 0xFFFB8C00, 0xFFE53935, 0xFF8E24AA, 0xFFD81B60};
    /** What each GameState.ACT_* result says, by its value. */
    private static final String[] RESULTS = {null, "Done", "That can't be done now",
        "The game is busy", "Not needed", "No room for that", "Close the game's menu first",
        "Already loaded", "Those don't combine", "Choose what to load", "Not for the mine thrower"};
    /**
     * Set by report() when a request call returns -1.
     */
    private static final String NOT_LOADED = "The game library is not loaded";
    /** Door colours by MapData.DOOR_* state; absent doors are not drawn. */
    private static final int[] DOOR_COLORS = {0xFFB0BEC5, 0xFFE53935, 0xFF43A047};
    /** No actSeq seen yet: the first one only sets the baseline. */
    private static final int NO_SEQ = Integer.MIN_VALUE;

    /**
     * Source of the visited room ids and the per-room cell trails that both map drawings use.
     */
    private final Progress progress;
    /**
     * Shared by every drawing step, and each step sets the colour and style it needs; a new step
     * that skips this takes whatever the previous step left.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Decoded item pictures by id; null where an id has none. */
    private final Map<Integer, Bitmap> pictures = new HashMap<>();
    /** What can be tapped, as drawn last, and what each tap does. */
    private final List<RectF> boxes = new ArrayList<>();
    /**
     * Kept index-aligned with boxes: target() is the only place that adds to either list, and
     * onDraw clears both together.
     */
    private final List<Runnable> actions = new ArrayList<>();

    /**
     * Folder that picture() searches for "<id>.png"; setItemDir drops the cache, so changing the
     * folder probes every id again.
     */
    private File itemDir;
    private MapData map;
    private GameMap gameMap;
    private String message;
    /** The outcome of the last action. */
    private String notice;
    private boolean connected;
    private GameState state;
    private byte[] heartbeat;
    private int lastSeq = NO_SEQ;
    /** The last reload sent: ammo id and weapon id. */
    private int[] reload;
    /** The two item ids the game offers to load, while it waits for a choice. */
    private int[] options;
    /**
     * Point of the last ACTION_DOWN; performClick gets no coordinates, so it uses these.
     */
    private float downX, downY;

    HudView(Context context, Progress progress) {
        super(context);
        this.progress = progress;
        // Without this, View.onTouchEvent would not turn a tap into performClick.
        setClickable(true);
    }

    void setItemDir(File dir) {
        itemDir = dir;
        // The cache also holds null for ids that had no file in the old folder, so it must be
        // emptied along with the folder change.
        pictures.clear();
        invalidate();
    }

    void setMap(MapData map) {
        this.map = map;
        invalidate();
    }

    void setGameMap(GameMap gameMap) {
        this.gameMap = gameMap;
        invalidate();
    }

    /** Shown over the rest until set to null. */
    void setMessage(String message) {
        this.message = message;
        invalidate();
    }

    void setConnected(boolean connected) {
        this.connected = connected;
        invalidate();
    }

    /**
     * Example: the first state with actSeq 5 only records 5. A later state with actSeq 6 and
     * actResult 1 shows "Done", and repeating actSeq 6 changes nothing. A state with actSeq -1
     * leaves lastSeq as it was, so a later return to the same number shows no notice.
     */
    void setState(GameState gs) {
        state = gs;
        if (gs.actSeq == -1) { // no action result reported: nothing new
            invalidate();
            return;
        }
        if (gs.actSeq != lastSeq && lastSeq != NO_SEQ) {
            int r = gs.actResult;
            // RESULTS[0] is null and is skipped by r > 0, so 0, negative values and values past
            // the table show as "Result <r>".
            notice = r > 0 && r < RESULTS.length ? RESULTS[r] : "Result " + r;
            // Options are offered only after this view has sent a reload, because choose() repeats
            // that request's ids; any other new result clears them.
            options = r == GameState.ACT_CHOOSE && reload != null
                    ? new int[] {gs.actOption1, gs.actOption2} : null;
        }
        lastSeq = gs.actSeq;
        invalidate();
    }

    boolean hasHeartbeat() {
        return heartbeat != null;
    }

    void setHeartbeat(byte[] heartbeat) {
        this.heartbeat = heartbeat;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        // View's own handling tells a tap from a long press.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The super call runs any click listener and the accessibility event; the loop then runs
        // only the first drawn box that holds the down point, and a tap outside every box does
        // nothing but still counts as handled.
        super.performClick();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).contains(downX, downY)) {
                actions.get(i).run();
                // Repaints so that options or notices changed by the action appear.
                invalidate();
                break;
            }
        }
        return true;
    }

    private void target(RectF box, Runnable action) {
        boxes.add(box);
        actions.add(action);
    }

    /**
     * A negative ammo id means Weapons knows no ammo for this weapon, so nothing is sent. The pair
     * is kept so choose() can send the same combine again with a choice; exec 0 is the first
     * request.
     */
    private void reload(int weapon) {
        int ammo = Weapons.ammoFor(weapon);
        if (ammo < 0) return;
        reload = new int[] {ammo, weapon};
        options = null;
        report(NativeState.requestCombine(ammo, weapon, 0));
    }

    /**
     * exec 1 picks options[0] and exec 2 picks options[1], matching the two buttons in drawPanel.
     * reload is never null here, because setState offers options only when it is set.
     */
    private void choose(int exec) {
        options = null;
        report(NativeState.requestCombine(reload[0], reload[1], exec));
    }

    /** The game answers through the next state; only a missing library is known at once. */
    private void report(int sent) {
        if (sent == -1) notice = NOT_LOADED;
    }

    /**
     * Falls back to the decimal id, for example "42" when the library has no name for 42.
     */
    private static String name(int id) {
        String name = NativeState.nameOf(id);
        return name != null ? name : String.valueOf(id);
    }

    /**
     * containsKey tells a cached null apart from an id not yet looked up, so each id is probed and
     * decoded at most once per folder, even when its file is missing or itemDir is null.
     */
    private Bitmap picture(int id) {
        if (!pictures.containsKey(id)) {
            File f = new File(itemDir, id + ".png");
            pictures.put(id, itemDir != null && f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null);
        }
        return pictures.get(id);
    }

    @Override
    protected void onDraw(Canvas c) {
        float line = Math.max(14, getHeight() / 18f);
        float pad = line / 3;
        // Cleared before drawing so that taps only ever match what is on screen now.
        boxes.clear();
        actions.clear();
        c.drawColor(0xFF101418);
        paint.setTextSize(line * 0.75f);
        paint.setStyle(Paint.Style.FILL);
        if (!connected || state == null) {
            paint.setColor(Color.WHITE);
            c.drawText("Waiting for the game…", pad, line, paint);
        } else {
            // The left 40 % holds the panel, for example 480 of 1200 px, and the map fills the
            // rest inside the padding.
            float panel = getWidth() * 0.4f;
            drawPanel(c, line, pad, panel - pad);
            drawMap(c, new RectF(panel, pad, getWidth() - pad, getHeight() - pad));
        }
        // Drawn last so the message strip covers the bottom 1.5 lines of everything else; it
        // registers no target, so the boxes under it still take taps.
        if (message != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xE0000000);
            c.drawRect(0, getHeight() - line * 1.5f, getWidth(), getHeight(), paint);
            paint.setColor(Color.WHITE);
            c.drawText(message, pad, getHeight() - line * 0.5f, paint);
        }
    }

    private void drawPanel(Canvas c, float line, float pad, float right) {
        float y = line;
        // The value must be in 0..5, the range of both status arrays.
        int status = state.status();
        paint.setColor(STATUS_COLORS[status]);
        c.drawText(STATUS[status], pad, y, paint);
        // At least two samples are needed because step divides by length − 1; with 3 samples over
        // 200 px the step is 100.
        if (heartbeat != null && heartbeat.length > 1) {
            // One unsigned byte a sample, 255 at the top of the trace.
            float top = y + pad, height = line * 2, step = (right - pad) / (heartbeat.length - 1);
            Path trace = new Path();
            for (int i = 0; i < heartbeat.length; i++) {
                // The & 0xFF reads each byte as 0..255, so byte −1 reaches the top of the trace
                // and 0 sits 2 lines lower.
                float ty = top + height * (1 - (heartbeat[i] & 0xFF) / 255f);
                if (i == 0) trace.moveTo(pad, ty);
                else trace.lineTo(pad + i * step, ty);
            }
            // The trace keeps the status colour set above; the style goes back to FILL afterwards
            // so that later text and buttons fill.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            c.drawPath(trace, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // Reserves the status row plus the 2-line trace even when there is no heartbeat, so the
        // layout below does not shift.
        y += line * 3;

        int[] weapon = state.weapon();
        if (weapon != null) {
            int id = weapon[0];
            // The count appears only for weapons where Weapons.showsCount holds; a tap asks the
            // game to reload this weapon.
            button(c, new RectF(pad, y, right, y + line * 1.4f), line,
                    Weapons.name(id) + (Weapons.showsCount(id) ? "  " + weapon[1] : ""),
                    () -> reload(id));
            y += line * 1.8f;
        }

        // Width of one of the two slot columns.
        float half = (right - pad) / 2;
        for (int i = 0; i < state.slots.length; i++) {
            int id = state.slots[i][0], count = state.slots[i][1];
            // Slot i sits in column i % 2 and row i / 2: slot 3 is in the right column of the
            // second row, 1.8 lines below y.
            float left = pad + (i % 2) * half, top = y + (i / 2) * line * 1.8f;
            RectF box = new RectF(left, top, left + half - pad, top + line * 1.6f);
            Bitmap picture = picture(id);
            // With a picture the label is empty, the picture fills a square at the box's left and
            // the count is drawn beside it; without one, the name and count are the label.
            button(c, box, line, picture != null ? "" : name(id) + "  " + count,
                    () -> report(NativeState.requestUse(id)));
            if (picture != null) {
                c.drawBitmap(picture, null, new RectF(box.left + 2, box.top + 2,
                        box.left + box.height() - 2, box.bottom - 2), paint);
                paint.setColor(Color.WHITE);
                c.drawText(String.valueOf(count), box.left + box.height() + pad, box.bottom - pad * 1.5f, paint);
            }
        }
        // Rows are rounded up: 5 slots take 3 rows.
        y += (state.slots.length + 1) / 2 * line * 1.8f + pad;

        button(c, new RectF(pad, y, pad + half - pad, y + line * 1.4f), line, "Sort",
                () -> report(NativeState.requestSort()));
        y += line * 1.8f;

        // The two load choices stay on screen until one is tapped, a new reload is sent, or a new
        // action result arrives.
        if (options != null) {
            button(c, new RectF(pad, y, pad + half - pad, y + line * 1.4f), line,
                    name(options[0]), () -> choose(1));
            button(c, new RectF(pad + half, y, right, y + line * 1.4f), line,
                    name(options[1]), () -> choose(2));
            y += line * 1.8f;
        }
        // The notice stays until a later result or a missing library replaces it.
        if (notice != null) {
            paint.setColor(0xFFFFE082);
            c.drawText(notice, pad, y + line, paint);
        }
    }

    /** A framed box with a label that runs the action when tapped. */
    private void button(Canvas c, RectF box, float line, String label, Runnable action) {
        paint.setColor(0xFF263238);
        c.drawRect(box, paint);
        paint.setColor(Color.WHITE);
        c.drawText(label, box.left + line / 3, box.centerY() + line / 4, paint);
        // Registers after drawing, so taps are matched in draw order.
        target(box, action);
    }

    /**
     * The game map set has priority over mapdata rooms; a room known to neither leaves the map
     * area empty.
     */
    private void drawMap(Canvas c, RectF area) {
        String room = state.roomId();
        GameMap.Link link = gameMap == null ? null : gameMap.links.get(room);
        MapData.Room here = map == null ? null : map.rooms.get(room);
        if (link != null) {
            drawGameMap(c, area, link);
        } else if (here != null) {
            drawRooms(c, area, here);
        }
    }

    /**
     * Only entries on the current entry's level are drawn. Visited and stocked marks are gathered
     * over every linked room of the same set, compared by identity and keyed by entry, so an entry
     * shared by several room ids is marked if any of them qualifies.
     */
    private void drawGameMap(Canvas c, RectF area, GameMap.Link link) {
        GameMap.Set set = link.set;
        int level = link.entry.level;
        // Which rooms of the set were visited, and which still hold items, by their linked ids.
        var seen = new HashSet<GameMap.Entry>();
        var stocked = new HashSet<GameMap.Entry>();
        for (var l : gameMap.links.entrySet()) {
            if (l.getValue().set != set) continue;
            if (progress.visited.contains(l.getKey())) seen.add(l.getValue().entry);
            MapData.Room r = map == null ? null : map.rooms.get(l.getKey());
            if (r != null && MapData.itemsLeft(r, state) > 0) stocked.add(l.getValue().entry);
        }
        c.save();
        // Not flipped, unlike drawRooms; the returned scale turns screen sizes into map units
        // below.
        float scale = fit(c, area, set.bounds, false);
        // Width 0 draws hairlines, one pixel whatever the canvas scale.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF202830);
        c.drawPath(set.backdrop, paint);
        for (GameMap.Entry e : set.drawOrder) {
            if (e.level != level) continue;
            boolean visited = seen.contains(e);
            // Visited rooms are filled, with their edge and detail drawn over them; unvisited
            // rooms are outlined only.
            paint.setStyle(visited ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(visited ? 0xFF3C5A78 : 0xFF7A8A99);
            c.drawPath(e.floor, paint);
            if (visited) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFFC8D2DC);
                c.drawPath(e.edge, paint);
                c.drawPath(e.detail, paint);
            }
            if (stocked.contains(e) && e.hasBounds) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFD400);
                // Dividing by scale keeps the dot 5 px on screen at any zoom.
                c.drawCircle(e.bounds.centerX(), e.bounds.centerY(), 5 / scale, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFE0E0E0);
        for (GameMap.DoorIcon d : set.doorIcons) {
            if (d.level == level) c.drawPath(d.path, paint);
        }
        // No player marker is drawn when toMap returns null.
        float[] at = GameMap.toMap(link, state.x, state.z);
        if (at != null) {
            paint.setColor(0xFF00E5FF);
            c.drawCircle(at[0], at[1], 6 / scale, paint);
        }
        // Restored before the name so that the text is drawn in screen pixels at the area's
        // bottom-left.
        c.restore();
        if (link.name != null) {
            paint.setColor(Color.WHITE);
            c.drawText(link.name, area.left, area.bottom, paint);
        }
    }

    /** The room and the visited rooms of its group, from mapdata.json, world z up. */
    private void drawRooms(Canvas c, RectF area, MapData.Room here) {
        List<MapData.Room> rooms = new ArrayList<>();
        rooms.add(here);
        if (here.group >= 0) {
            for (MapData.Room r : map.rooms.values()) {
                if (r != here && r.group == here.group && progress.visited.contains(r.id)) rooms.add(r);
            }
        }
        // Starts around the player: union() takes no empty rectangle.
        float px = here.offX + state.x, pz = here.offZ + state.z, half = Progress.CELL / 2f;
        RectF world = new RectF(px - half, pz - half, px + half, pz + half);
        // Each room's explored cells, by its place in rooms: computed once, used twice.
        List<List<RectF>> explored = new ArrayList<>();
        for (MapData.Room r : rooms) {
            explored.add(cells(r));
            for (int[] f : r.floor) world.union(shift(r, f));
            for (MapData.Door d : r.doors) world.union(shift(r, d.rect));
            for (MapData.Item i : r.items) world.union(shift(r, i.rect));
            // The list just added for r, at the same index n that the drawing loop reads.
            for (RectF cell : explored.get(explored.size() - 1)) world.union(cell);
        }
        // Adds half a cell of margin on every side.
        world.inset(-half, -half);
        c.save();
        // Flipped so world z points up on screen.
        float scale = fit(c, area, world, true);
        paint.setStyle(Paint.Style.FILL);
        for (int n = 0; n < rooms.size(); n++) {
            MapData.Room r = rooms.get(n);
            paint.setColor(0xFF2E3A46);
            for (int[] f : r.floor) c.drawRect(shift(r, f), paint);
            paint.setColor(0xFF4F7CA8);
            for (RectF cell : explored.get(n)) c.drawRect(cell, paint);
            for (MapData.Door d : r.doors) {
                int door = MapData.doorState(d, state);
                // Absent doors are skipped; for every other door doorState must return an index
                // into DOOR_COLORS.
                if (door == MapData.DOOR_ABSENT) continue;
                paint.setColor(DOOR_COLORS[door]);
                c.drawRect(shift(r, d.rect), paint);
            }
            paint.setColor(0xFFFFD400);
            for (MapData.Item i : r.items) {
                // An item shows only when it is placed in this state and its flag is not yet
                // taken.
                if (MapData.placed(i, state) && !state.itemTaken(i.flag)) c.drawRect(shift(r, i.rect), paint);
            }
        }
        paint.setColor(0xFF00E5FF);
        c.drawCircle(px, pz, 6 / scale, paint);
        c.restore();
    }

    /**
     * rect is [x1, z1, x2, z2] relative to the room: offX 100, offZ 0 and [0, 0, 10, 5] give
     * 100..110 by 0..5.
     */
    private static RectF shift(MapData.Room r, int[] rect) {
        return new RectF(r.offX + rect[0], r.offZ + rect[1], r.offX + rect[2], r.offZ + rect[3]);
    }

    /** The explored cells of a room, in the shared frame. */
    private List<RectF> cells(MapData.Room r) {
        List<RectF> out = new ArrayList<>();
        var trail = progress.trail.get(r.id);
        if (trail == null) return out;
        for (long key : trail) {
            float x = r.offX + Progress.cellX(key) * (float) Progress.CELL;
            float z = r.offZ + Progress.cellZ(key) * (float) Progress.CELL;
            out.add(new RectF(x, z, x + Progress.CELL, z + Progress.CELL));
        }
        return out;
    }

    /** Scales and centres {@code bounds} into {@code area}; returns the scale. */
    private static float fit(Canvas c, RectF area, RectF bounds, boolean flip) {
        float scale = Math.min(area.width() / Math.max(1, bounds.width()),
                area.height() / Math.max(1, bounds.height()));
        c.translate(area.centerX(), area.centerY());
        c.scale(scale, flip ? -scale : scale);
        c.translate(-bounds.centerX(), -bounds.centerY());
        return scale;
    }
}
