package com.ixrotor.hud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Exploration memory.
 *
 * {@code trail} keeps, per room, which world-grid cells the player has stood
 * in; {@code visited} holds every room touched.
 *
 * File format (progress.txt, and a copy per save fingerprint under saves/):
 *   {@code #picked 1}     — a pickup was seen (arms new-game detection)
 *   then one line per room: room id, then the explored grid cells (cx,cz)
 */
final class Progress {

    /** World-grid cell edge in game units. */
    static final int CELL = 600;

    /**
     * Limit on per-fingerprint copies kept under saves/.
     */
    private static final int MAX_COPIES = 200;

    /** Every room touched. */
    final Set<String> visited = new HashSet<>();

    /** Per room, the world-grid cells the player has stood in. */
    final Map<String, Set<Long>> trail = new HashMap<>();

    private final File file;
    private final File copies;
    private boolean picked;
    private boolean dirty;

    Progress(File dir) {
        file = new File(dir, "progress.txt");
        copies = new File(dir, "saves");
        String content = read(file);
        if (content != null) parse(content);
    }

    /** Returns whether anything new was recorded. */
    synchronized boolean record(String room, int x, int z) {
        boolean grew = visited.add(room);
        Set<Long> cells = trail.computeIfAbsent(room, k -> new HashSet<>());
        // Cell x goes in the high 32 bits, cell z in the low 32 bits. floorDiv rounds down, so x =
        // -1 falls in cell -1 and x = 1250 in cell 2.
        long key = ((long) Math.floorDiv(x, CELL) << 32)
                ^ (Math.floorDiv(z, CELL) & 0xFFFFFFFFL);
        grew |= cells.add(key);
        dirty |= grew;
        return grew;
    }

    /**
     * A pickup arms new-game detection; once armed, zero pickups at stage 0
     * clears everything. Returns whether a reset happened.
     */
    synchronized boolean newGame(int pickups, int stage) {
        // A negative count is ignored and leaves the armed state as it is.
        if (pickups < 0) return false;
        if (pickups > 0) {
            if (!picked) { picked = true; dirty = true; }
            return false;
        }
        if (picked && stage == 0) {
            picked = false;
            clear();                         // dirty + immediate save
            return true;
        }
        return false;
    }

    /** Files the current progress under a save fingerprint. */
    synchronized void keepFor(String fingerprint) {
        if (fingerprint == null) return;
        copies.mkdirs();
        // A failed write here is ignored.
        write(new File(copies, fingerprint + ".txt"), text());
        // Keep only the newest MAX_COPIES.
        File[] fs = copies.listFiles();
        if (fs == null || fs.length <= MAX_COPIES) return;
        // Oldest first: deleting the first length - MAX_COPIES files leaves the newest MAX_COPIES.
        // Every file in the folder counts.
        Arrays.sort(fs, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < fs.length - MAX_COPIES; i++) fs[i].delete();
    }

    /** Restores the progress filed under a save fingerprint. */
    synchronized boolean restoreFor(String fingerprint) {
        if (fingerprint == null) return false;
        File f = new File(copies, fingerprint + ".txt");
        String content = read(f);
        if (content == null) return false;
        // The restored copy replaces the in-memory trail rather than merging into it.
        visited.clear();
        trail.clear();
        parse(content);
        f.setLastModified(System.currentTimeMillis()); // loads keep it among the newest
        dirty = true;
        // The restored progress is also written to progress.txt at once.
        save();
        return true;
    }

    synchronized void clear() {
        visited.clear();
        trail.clear();
        dirty = true;
        save();
    }

    synchronized void save() {
        if (!dirty) return;
        // On a failed write dirty stays set, so the next save() retries.
        if (write(file, text())) dirty = false;
    }

    private String text() {
        // The header is always written, so files from text() never take the headerless path in
        // parse().
        StringBuilder sb = new StringBuilder(picked ? "#picked 1\n" : "#picked 0\n");
        for (String room : visited) {
            sb.append(room);
            Set<Long> cells = trail.get(room);
            if (cells != null)
                for (long c : cells)
                    sb.append(' ').append(cellX(c)).append(',').append(cellZ(c));
            sb.append('\n');
        }
        return sb.toString();
    }

    private void parse(String content) {
        try {
            // A non-empty file without the "#" header counts as picked.
            picked = !content.startsWith("#") && content.trim().length() > 0;
            for (String line : content.split("\n")) {
                String[] parts = line.trim().split(" ");
                // Skips blank lines.
                if (parts[0].isEmpty()) continue;
                if (parts[0].equals("#picked")) {
                    picked = parts.length > 1 && parts[1].equals("1");
                    continue;
                }
                visited.add(parts[0]);
                Set<Long> cells = trail.computeIfAbsent(parts[0], k -> new HashSet<>());
                for (int i = 1; i < parts.length; i++) {
                    String[] xz = parts[i].split(",");
                    // Same packing as record().
                    cells.add(((long) Integer.parseInt(xz[0]) << 32)
                            ^ (Integer.parseInt(xz[1]) & 0xFFFFFFFFL));
                }
            }
        } catch (Exception ignored) {
            // A malformed line: keep what parsed before it
        }
    }

    /** Null when the file doesn't exist yet. */
    private static String read(File f) {
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            return new String(Io.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean write(File f, String text) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The arithmetic shift keeps the sign: key -1L << 32 gives cell x -1.
     */
    static int cellX(long key) { return (int) (key >> 32); }

    /**
     * The cast keeps the low 32 bits, so a negative z comes back unchanged.
     */
    static int cellZ(long key) { return (int) key; }
}
