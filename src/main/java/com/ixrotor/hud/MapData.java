/*
 * Loads room geometry from a JSON text into rooms keyed by id, then answers per-game-state
 * questions about it: whether a door is absent, plain, locked or unlocked, whether an item is
 * placed, and how many item spots are still pending. Doors and items carry when-conditions,
 * flattened at parse time into int arrays that placed() checks against GameState flags. parse must
 * run first; doorState, placed and itemsLeft only read the resulting structure.
 */
package com.ixrotor.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed room geometry from mapdata.json: per-room floor rectangles, door
 * rects (lock and when-conditions) and item rects (grouped into spots).
 */
final class MapData {
    /**
     * State codes returned by doorState.
     */
    static final int DOOR_PLAIN = 0;
    static final int DOOR_LOCKED = 1;
    static final int DOOR_UNLOCKED = 2;
    /** A door whose when-conditions don't hold. */
    static final int DOOR_ABSENT = 3;

    /**
     * Keyed by room id; a later room with the same id replaces the earlier one.
     */
    final Map<String, Room> rooms = new HashMap<>();

    static final class Room {
        String id;
        int stage;
        int group;
        int offX, offZ;   // room offset in the shared map frame
        List<int[]> floor = new ArrayList<>();   // [x1,z1,x2,z2]
        List<Door> doors = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        /** Items grouped by spot id / position. */
        List<List<Item>> spots = new ArrayList<>();
        /**
         * Bounds start inverted so that hasBounds stays false until grow sees at least one floor
         * rect.
         */
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        void grow(int[] r) {
            minX = Math.min(minX, r[0]); minZ = Math.min(minZ, r[1]);
            maxX = Math.max(maxX, r[2]); maxZ = Math.max(maxZ, r[3]);
        }

        boolean hasBounds() { return minX <= maxX; }
    }

    static final class Item {
        int[] rect;
        int flag;
        /**
         * An empty array means no conditions, so placed() is true.
         */
        int[][] when = new int[0][];
    }

    static final class Door {
        int[] rect;
        String target;
        /**
         * A negative lock means the door has no lock flag, and doorState reports DOOR_PLAIN.
         */
        int lock = -1;
        int key;
        int[][] when = new int[0][];
    }

    /**
     * Keys read with get* (rooms, id, stage, doors, items, rect, target, flag, ck) are required
     * and throw if missing, failing the whole parse; group, offset, floor, lock, key, when, spot
     * and else are optional with defaults.
     */
    static MapData parse(String json) throws Exception {
        MapData d = new MapData();
        JSONArray rooms = new JSONObject(json).getJSONArray("rooms");
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject o = rooms.getJSONObject(i);
            Room r = new Room();
            r.id = o.getString("id");
            r.stage = o.getInt("stage");
            r.group = o.optInt("group", -1);
            JSONArray off = o.optJSONArray("offset");
            if (off != null) { r.offX = off.getInt(0); r.offZ = off.getInt(1); }
            JSONArray floor = o.optJSONArray("floor");
            for (int f = 0; floor != null && f < floor.length(); f++) {
                int[] rect = rect(floor.getJSONArray(f));
                r.floor.add(rect); r.grow(rect);
            }
            JSONArray doors = o.getJSONArray("doors");
            for (int di = 0; di < doors.length(); di++) {
                JSONObject jd = doors.getJSONObject(di);
                Door dd = new Door();
                dd.rect = rect(jd.getJSONArray("rect"));
                dd.target = jd.getString("target");
                dd.lock = jd.optInt("lock", -1);
                dd.key = jd.optInt("key", 0);
                JSONArray when = jd.optJSONArray("when");
                if (when != null) dd.when = parseWhen(when);
                r.doors.add(dd);
            }
            JSONArray items = o.getJSONArray("items");
            Map<String, List<Item>> bySpot = new HashMap<>();
            for (int ii = 0; ii < items.length(); ii++) {
                JSONObject ji = items.getJSONObject(ii);
                Item item = new Item();
                item.rect = rect(ji.getJSONArray("rect"));
                item.flag = ji.getInt("flag");
                JSONArray when = ji.optJSONArray("when");
                if (when != null) item.when = parseWhen(when);
                r.items.add(item);
                // An explicit spot id is prefixed with "s" so it can't collide with a rect key
                // such as "10,20,30,40"; items without a spot share one only when their rects are
                // identical.
                String key = ji.has("spot") ? "s" + ji.getInt("spot")
                        : item.rect[0] + "," + item.rect[1] + "," + item.rect[2] + "," + item.rect[3];
                List<Item> list = bySpot.get(key);
                if (list == null) { list = new ArrayList<>(); bySpot.put(key, list); }
                list.add(item);
            }
            // Spot order follows HashMap iteration, not file order.
            r.spots.addAll(bySpot.values());
            d.rooms.put(r.id, r);
        }
        return d;
    }

    private static int[] rect(JSONArray a) throws Exception {
        return new int[] {a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3)};
    }

    private static int[][] parseWhen(JSONArray when) throws Exception {
        // Each clause is flattened to {else?, t,i,w, t,i,w, ...} from its
        // "ck" array of [t,i,w] terms.
        int[][] out = new int[when.length()][];
        for (int ci = 0; ci < when.length(); ci++) {
            JSONObject clause = when.getJSONObject(ci);
            JSONArray ck = clause.getJSONArray("ck");
            // For example, a clause with else true and ck [[9,3,1],[2,5,0]] becomes {1, 9,3,1,
            // 2,5,0}, length 7.
            int[] c = new int[1 + 3 * ck.length()];
            c[0] = clause.optBoolean("else") ? 1 : 0;
            for (int t = 0; t < ck.length(); t++) {
                JSONArray term = ck.getJSONArray(t);
                for (int k = 0; k < 3; k++) c[1 + t * 3 + k] = term.getInt(k);
            }
            out[ci] = c;
        }
        return out;
    }

    static boolean placed(Item item, GameState g) { return placed(item.when, g); }

    /** One of the DOOR_* states for the door in the given game state. */
    static int doorState(Door door, GameState g) {
        // The when-check comes first, so a door whose conditions fail is absent whatever its lock.
        if (!placed(door.when, g)) return DOOR_ABSENT;
        if (door.lock < 0) return DOOR_PLAIN;
        Boolean v = g.flag(9, door.lock);
        // An unknown lock flag is shown as a plain door rather than guessed.
        if (v == null) return DOOR_PLAIN;
        return v ? DOOR_UNLOCKED : DOOR_LOCKED;
    }

    /** Every normal clause must hold and every else-clause must fail; a
     * clause with an unknown flag is skipped. */
    private static boolean placed(int[][] when, GameState g) {
        clauses:
        for (int[] c : when) {
            boolean all = true;
            // The bound i + 2 < c.length reads only whole triples.
            for (int i = 1; i + 2 < c.length; i += 3) {
                Boolean v = g.flag(c[i], c[i + 1]);
                // An unknown flag skips the entire clause: it neither passes nor fails placement.
                if (v == null) continue clauses;
                boolean want = c[i + 2] != 0;
                if (v != want) all = false;
            }
            // A normal clause fails placement when any term mismatches; an else-clause fails it
            // when all terms match. Example: {0, 9,3,1} with flag(9,3) false gives all false, so
            // this returns false.
            if ((c[0] == 0 ? !all : all)) return false;
        }
        // Reached when no clause failed, including when there are no clauses.
        return true;
    }

    /** Pending spots with a placed, not-collected item. */
    static int itemsLeft(Room room, GameState g) {
        int left = 0;
        for (List<Item> spot : room.spots) {
            // Whether the spot is collected is judged by its first item's flag only; each spot
            // holds at least one item, since parse creates a list only when adding one.
            if (g.itemTaken(spot.get(0).flag)) continue;
            for (Item item : spot) {
                // A spot counts once however many of its items are placed.
                if (placed(item, g)) { left++; break; }
            }
        }
        return left;
    }
}
