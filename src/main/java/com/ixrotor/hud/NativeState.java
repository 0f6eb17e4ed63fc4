/*
 * Gives the HUD access to game state held in native code. Each request or lookup wrapper catches
 * UnsatisfiedLinkError and returns -1 or null, so callers work when the library isn't loaded.
 */
package com.ixrotor.hud;

/** Bridge to the native game state; every call falls back when the native
 * library isn't loaded. */
final class NativeState {
    private NativeState() {}

    static native String itemName(int id);

    static native String snapshot();

    static native byte[] heartbeat();

    static native int combine(int ammoId, int weaponId, int exec);

    static native int use(int id);

    static native int sort();

    static int requestSort() {
        try { return sort(); } catch (UnsatisfiedLinkError e) { return -1; }
    }

    static String nameOf(int id) {
        try { return itemName(id); } catch (UnsatisfiedLinkError e) { return null; }
    }

    static int requestCombine(int ammoId, int weaponId, int exec) {
        try { return combine(ammoId, weaponId, exec); }
        catch (UnsatisfiedLinkError e) { return -1; }
    }

    static int requestUse(int id) {
        try { return use(id); } catch (UnsatisfiedLinkError e) { return -1; }
    }

    /** Null when the native library isn't loaded. */
    static byte[] readHeartbeat() {
        try { return heartbeat(); } catch (UnsatisfiedLinkError e) { return null; }
    }

    /**
     * Null both when the library is missing and when the snapshot fails to parse.
     */
    static GameState read() {
        try {
            return GameState.parse(snapshot());
        } catch (UnsatisfiedLinkError e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
