package com.ixrotor.hud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The game state as reported in JSON, parsed once per report. */
final class GameState {

    /** Results of the last action, as reported in "act". */
    static final int ACT_DONE = 1;
    static final int ACT_BAD = 2;
    static final int ACT_BUSY = 3;
    static final int ACT_NONEED = 4;
    static final int ACT_FULL = 5;
    static final int ACT_MENU = 6;
    static final int ACT_LOADED = 7;
    static final int ACT_NOMIX = 8;
    static final int ACT_CHOOSE = 9;
    static final int ACT_MINES = 10;

    /** Health states returned by status(). */
    static final int FINE = 0;
    static final int CAUTION = 1;
    static final int CAUTION_LOW = 2;
    static final int DANGER = 3;
    static final int POISON = 4;
    static final int VIRUS = 5;

    int room, x, y, z, hp;
    int stage;
    boolean game;                 // whether the report carries player state
    long pflags = -1;             // status flags, -1 when not reported

    /** 0 when not in play. */
    int mode;

    int camera;
    int facing;
    int[][] slots = new int[0][];
    int equipSlot = -1, equipId = -1;
    int actSeq = -1, actResult, actOption1, actOption2;

    /** A demo is running: no fingerprint is taken. */
    boolean demo;

    /** Pickup counter, -1 when not reported. */
    int pickups = -1;

    byte[] itemFlags = new byte[0];   // one bit per item pickup
    /** Flag arrays by id, as reported. */
    final Map<Integer, byte[]> flags = new HashMap<>();

    static GameState parse(String json) throws JSONException {
        var root = new JSONObject(json);
        var state = new GameState();
        // Without a "game" field, a report with "hp" counts as carrying player state.
        state.game = root.optBoolean("game", root.has("hp"));
        // Everything else keeps its default: mode 0, so inPlay() is false.
        if (!state.game) return state;
        state.stage = root.getInt("stage");
        state.room = root.getInt("room");
        state.camera = root.getInt("camera");
        state.mode = root.getInt("mode");
        state.hp = root.getInt("hp");
        state.facing = root.getInt("facing");
        var pos = root.getJSONArray("pos");
        state.x = pos.getInt(0);
        state.y = pos.getInt(1);
        state.z = pos.getInt(2);
        state.pflags = root.optLong("pflags", -1);
        state.demo = root.optBoolean("demo", false);
        state.pickups = root.optInt("pickups", -1);
        var act = root.optJSONArray("act");
        if (act != null) {
            state.actSeq = act.getInt(0);
            state.actResult = act.getInt(1);
            // Missing options read as 0.
            state.actOption1 = act.optInt(2);
            state.actOption2 = act.optInt(3);
        }
        var equip = root.optJSONArray("equip");
        if (equip != null) {
            state.equipSlot = equip.getInt(0);
            state.equipId = equip.getInt(1);
        }
        JSONArray slots = root.getJSONArray("slots");
        state.slots = new int[slots.length()][];
        for (int i = 0; i < slots.length(); i++) {
            var slot = slots.getJSONArray(i);
            state.slots[i] = new int[] {slot.getInt(0), slot.getInt(1)};
        }
        // A missing field gives an empty array, so every itemTaken() is false.
        state.itemFlags = bytes(root.optString("item_flags", ""));
        var flags = root.optJSONObject("flags");
        if (flags != null) {
            for (Iterator<String> it = flags.keys(); it.hasNext(); ) {
                String key = it.next();
                // Keys are decimal array ids; values are hex strings like item_flags.
                state.flags.put(Integer.parseInt(key), bytes(flags.getString(key)));
            }
        }
        return state;
    }

    /** Hex string to bytes; a trailing odd digit is ignored. */
    private static byte[] bytes(String hex) {
        // For example, "0a1" gives one byte, 0x0a.
        var out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int at = i << 1;
            out[i] = (byte) Integer.parseInt(hex.substring(at, at + 2), 16);
        }
        return out;
    }

    /** A short hash of the run's progress, or null outside play and in demos. */
    String fingerprint() {
        if (!inPlay() || demo) return null;
        var sb = new StringBuilder();
        // For example, "1,5,100,-300,200,3,0a0b". y and facing are left out, so they never change
        // the hash.
        sb.append(stage).append(',').append(room).append(',').append(x).append(',').append(z)
                .append(',').append(hp).append(',').append(pickups).append(',');
        for (byte b : itemFlags) {
            sb.append(String.format("%02x", b & 0xff));
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            var hex = new StringBuilder();
            // The first 10 of SHA-1's 20 bytes, giving 20 hex digits.
            for (int i = 0; i < 10; i++) {
                hex.append(String.format("%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Whether the item's pickup bit is set; false when it is out of range. */
    boolean itemTaken(int id) {
        // Comparing with Boolean.TRUE makes null, an out-of-range bit, read as false.
        return bit(itemFlags, id) == Boolean.TRUE;
    }

    /** A flag bit from the given array, or null if that array has not been reported. */
    Boolean flag(int base, int bit) {
        var f = flags.get(base);
        return f == null ? null : bit(f, bit);
    }

    /** One bit of a little-endian word buffer, or null where the bit is beyond the buffer. */
    private static Boolean bit(byte[] f, int id) {
        // Each 32-bit word takes 4 bytes. Id 37 reads bytes 4..7 and tests mask 0x04000000,
        // counting from the top bit.
        int at = (id >> 5) << 2;
        if (id < 0 || at + 3 >= f.length) return null;
        int w = (f[at] & 0xff) | (f[at + 1] & 0xff) << 8 | (f[at + 2] & 0xff) << 16
                | (f[at + 3] & 0xff) << 24;
        return (w & (Integer.MIN_VALUE >>> (id & 31))) != 0;
    }

    /** Stage (counted from 1) and room, in hex. */
    String roomId() {
        // Stage 0, room 0x1A gives "11A"; only the room's low byte is used.
        return String.format("%X%02X", stage + 1, room & 0xff);
    }

    /** Player state is present and the mode is not 0. */
    boolean inPlay() {
        return game && mode != 0;
    }

    /** The equipped weapon's slot, or without an equipped slot the first weapon carried. */
    int[] weapon() {
        if (equipSlot < 0) {
            for (var slot : slots) {
                if (Weapons.isWeapon(slot[0])) return slot;
            }
            return null;
        }
        // The equipped slot must exist, still hold the reported item, and that item must be a
        // weapon.
        return equipSlot < slots.length && slots[equipSlot][0] == equipId
                        && Weapons.isWeapon(equipId)
                ? slots[equipSlot]
                : null;
    }

    /** One of FINE, CAUTION, CAUTION_LOW, DANGER, POISON or VIRUS. */
    int status() {
        // The >= 0 checks keep the unreported -1, which has every bit set, from reading as virus
        // or poison. Virus wins over poison.
        if (pflags >= 0 && (pflags & 0x100) != 0) return VIRUS;
        if (pflags >= 0 && (pflags & 0x200) != 0) return POISON;
        // hp 101 and up is FINE, 41–100 CAUTION, 21–40 CAUTION_LOW, 20 and below DANGER.
        if (hp > 100) return FINE;
        if (hp > 40) return CAUTION;
        if (hp > 20) return CAUTION_LOW;
        return DANGER;
    }
}
