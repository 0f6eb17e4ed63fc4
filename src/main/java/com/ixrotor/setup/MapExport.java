package com.ixrotor.setup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Writes mapdata.json from the game's own room scripts. */
final class MapExport {
    private MapExport() {
    }

    private static final Pattern ARCHIVE = Pattern.compile("Rofs.*\\.dat");
    /** R, the stage digit, the room in two hex digits: R10A.RDT is room 0x0A of stage 0. */
    private static final Pattern ROOM =
            Pattern.compile("R([1-9])([0-9A-F]{2})\\.RDT", Pattern.CASE_INSENSITIVE);

    /** The whole file. */
    static byte[] readFile(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Writes <code>dir/mapdata.json</code> from every room script in the folder's Rofs archives,
     * where the folder has none. Returns whether it wrote the file: not without a room script.
     */
    static boolean export(File dir) throws IOException, JSONException {
        File out = new File(dir, "mapdata.json");
        File[] archives = dir.listFiles((d, n) -> ARCHIVE.matcher(n).matches());
        if (out.exists() || archives == null) return false;
        Arrays.sort(archives);
        JSONArray rooms = new JSONArray();
        for (File f : archives) {
            byte[] archive = readFile(f);
            for (Rofs.Entry e : Rofs.directory(archive)) {
                Matcher m = ROOM.matcher(e.name);
                if (m.matches()) rooms.put(room(m, RdtScan.scan(Rofs.readFile(archive, e.offset))));
            }
        }
        if (rooms.length() == 0) return false;
        Files.write(out.toPath(), new JSONObject().put("rooms", rooms).toString()
                .getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** One room in the form MapData.parse reads. */
    private static JSONObject room(Matcher name, RdtScan.Result scan) throws JSONException {
        JSONArray doors = new JSONArray();
        for (Map<String, Object> d : scan.doors) {
            JSONObject door = new JSONObject()
                    .put("rect", rect(d))
                    // Spelled as GameState.roomId() spells the room the door leads to.
                    .put("target", String.format("%X%02X", (int) d.get("stage") + 1, (int) d.get("room")))
                    .put("key", d.get("key"))
                    .put("when", new JSONArray((List<?>) d.get("when")));
            int lock = (int) d.get("lock");
            if (lock != 0) door.put("lock", lock);
            doors.put(door);
        }
        JSONArray items = new JSONArray();
        for (Map<String, Object> it : scan.items) {
            items.put(new JSONObject()
                    .put("rect", rect(it))
                    .put("flag", it.get("flag"))
                    .put("spot", it.get("id"))
                    .put("when", new JSONArray((List<?>) it.get("when"))));
        }
        return new JSONObject()
                .put("id", (name.group(1) + name.group(2)).toUpperCase(Locale.ROOT))
                .put("stage", Integer.parseInt(name.group(1)) - 1)
                .put("doors", doors)
                .put("items", items);
    }

    /** [x, z, x + w, z + d]. */
    private static JSONArray rect(Map<String, Object> o) {
        int x = (int) o.get("x");
        int z = (int) o.get("z");
        return new JSONArray().put(x).put(z).put(x + (int) o.get("w")).put(z + (int) o.get("d"));
    }
}
