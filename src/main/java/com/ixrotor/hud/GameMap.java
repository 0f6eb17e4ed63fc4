package com.ixrotor.hud;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The map, parsed from JSON: sets of rooms built from rectangles, door icons, and links from
 * room ids to the rooms that draw them.
 */
final class GameMap {

    static final class Set {
        int index;
        int scale;                       // world units per map unit
        RectF bounds;
        /** Door symbols, in map coordinates. */
        final List<DoorIcon> doorIcons = new ArrayList<>();
        final Path backdrop = new Path();        // drawn behind all rooms
        final Map<String, Entry> entries = new HashMap<>();
        final List<Entry> drawOrder = new ArrayList<>();   // largest outline first
    }

    /** One door: a symbol and where to put it, in map coordinates. */
    static final class DoorIcon {
        final Path path = new Path();
        final RectF bounds = new RectF();
        /** The level of the room the icon belongs to. */
        int level;
    }

    /** One room within a set, as the map data describes it. */
    static final class Entry {
        final Path floor = new Path();
        final Path edge = new Path();
        final Path detail = new Path();
        /**
         * With anchor {100, 200, 5000, 8000} and scale 50, world (6000, 9000) maps to (120, 180).
         */
        int[] anchor;                    // map x, y, then world x, z; or null if un-anchored
        final RectF bounds = new RectF();
        boolean hasBounds;
        /** The room's level, 0 when the data gives none. */
        int level;
    }

    /** What a room id resolves to on the map. */
    static final class Link {
        Set set;
        Entry entry;
        boolean positioned = true;   // whether toMap places the player in this room
        String name;                 // display name, if the map has one
    }

    final List<Set> sets = new ArrayList<>();
    final Map<String, Link> links = new HashMap<>();    // hex room id → link

    static GameMap parse(String json) throws Exception {
        var map = new GameMap();
        var root = new JSONObject(json);

        var sets = root.getJSONArray("sets");
        for (int i = 0; i < sets.length(); i++) {
            var so = sets.getJSONObject(i);
            var set = new Set();
            set.index = so.getInt("set");
            set.scale = so.getInt("scale");
            var b = so.getJSONArray("bounds");
            // Read as left, top, right, bottom.
            set.bounds = new RectF(b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3));

            addRects(set.backdrop, so.getJSONArray("backdrop"), null);
            var rooms = so.getJSONObject("rooms");
            for (var it = rooms.keys(); it.hasNext(); ) {
                String key = it.next();
                var ro = rooms.getJSONObject(key);
                var entry = new Entry();
                var anchor = ro.optJSONArray("anchor");
                if (anchor != null) {
                    entry.anchor = new int[] {anchor.getInt(0), anchor.getInt(1),
                                              anchor.getInt(2), anchor.getInt(3)};
                }
                entry.level = ro.optInt("level", 0);
                // Floor, edge and detail rectangles all widen the room's bounds, which sets its
                // draw order.
                addRects(entry.floor, ro.getJSONArray("floor"), entry);
                addRects(entry.edge, ro.getJSONArray("edge"), entry);
                addRects(entry.detail, ro.getJSONArray("detail"), entry);
                // Door icons take the level of their room; empty icons are skipped.
                var icons = ro.optJSONArray("door_icons");
                if (icons != null) {
                    for (int di = 0; di < icons.length(); di++) {
                        var d = new DoorIcon();
                        // A scratch Entry that only gathers bounds; an icon with no complete
                        // rectangle has none and is dropped.
                        var bounds = new Entry();   // only collects the icon's bounds
                        addRects(d.path, icons.getJSONArray(di), bounds);
                        if (bounds.hasBounds) {
                            d.bounds.set(bounds.bounds);
                            d.level = entry.level;
                            set.doorIcons.add(d);
                        }
                    }
                }
                set.entries.put(key, entry);
            }
            // Rooms without bounds have area 0, so they sort last.
            set.drawOrder.addAll(set.entries.values());
            set.drawOrder.sort((first, second) ->
                    Float.compare(area(second), area(first)));   // paint the biggest outlines first
            map.sets.add(set);
        }

        // Optional display names, keyed like the links.
        var names = root.optJSONObject("names");
        var links = root.getJSONObject("links");
        for (var it = links.keys(); it.hasNext(); ) {
            String key = it.next();
            var lo = links.getJSONArray(key);
            // A link to an unknown set or room is dropped without error.
            var set = map.findSet(lo.getInt(0));
            var entry = set == null ? null : set.entries.get(lo.getString(1));
            if (entry == null) continue;
            var link = new Link();
            link.set = set;
            link.entry = entry;
            // The optional third field says whether the link is positioned; absent means it is.
            link.positioned =
                    lo.length() < 3 || lo.getInt(2) != 0;
            // Null when there is no name, never an empty string.
            link.name = names == null ? null : names.optString(key, null);
            map.links.put(key, link);
        }
        return map;
    }

    /**
     * World → map coordinates, or null for a room without an anchor or position. The room's
     * anchor pins a map position to a world position; world z runs up the map.
     */
    static float[] toMap(Link link, int xWorld, int zWorld) {
        var a = link.entry.anchor;
        // Unanchored or unpositioned rooms give no player position.
        if (a == null || !link.positioned) return null;
        return new float[] {
                a[0] + (float) (xWorld - a[2]) / link.set.scale,
                a[1] - (float) (zWorld - a[3]) / link.set.scale,
        };
    }

    private static float area(Entry entry) {
        return entry.hasBounds ? entry.bounds.width() * entry.bounds.height() : 0;
    }

    private Set findSet(int index) {
        for (var s : sets) if (s.index == index) return s;
        return null;
    }

    private static void addRects(Path path, JSONArray data, Entry bounds) throws Exception {
        // Each rectangle is four ints: x, y, width, height. A trailing group of fewer than four is
        // ignored.
        for (int i = 0; i + 3 < data.length(); i += 4) {
            float x = data.getInt(i), y = data.getInt(i + 1);
            float w = data.getInt(i + 2), h = data.getInt(i + 3);
            path.addRect(x, y, x + w, y + h, Path.Direction.CW);
            if (bounds != null) {
                // The first rectangle sets the bounds; each later one only grows them.
                if (bounds.hasBounds) bounds.bounds.union(x, y, x + w, y + h);
                else bounds.bounds.set(x, y, x + w, y + h);
                bounds.hasBounds = true;
            }
        }
    }
}
