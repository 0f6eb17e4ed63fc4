/*
 * Replaces NativeState's native methods under Robolectric. Tests set static fields that the calls
 * return, and each action call appends its request text to requests. Every method calls check
 * first, so clearing loaded makes each one throw. reset restores the defaults before each test.
 */
package com.ixrotor.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the game library behind NativeState's native methods. */
@Implements(className = "com.ixrotor.hud.NativeState", isInAndroidSdk = false)
public class ShadowNativeState {
    /** False: every native call fails as when the game library is not loaded. */
    static boolean loaded;
    /**
     * Null until a test sets the JSON; heartbeat likewise.
     */
    static String snapshot;
    static byte[] heartbeat;
    /**
     * Item names by id; an id not in the map gives null.
     */
    static final Map<Integer, String> names = new HashMap<>();
    /** The requests the game received. */
    static final List<String> requests = new ArrayList<>();

    static void reset() {
        loaded = true;
        snapshot = null;
        heartbeat = null;
        names.clear();
        requests.clear();
    }

    private static void check() {
        // This is the error a native call throws when its library is absent.
        if (!loaded) throw new UnsatisfiedLinkError("no game library");
    }

    @Implementation
    protected static String itemName(int id) {
        check();
        return names.get(id);
    }

    @Implementation
    protected static String snapshot() {
        check();
        return snapshot;
    }

    @Implementation
    protected static byte[] heartbeat() {
        check();
        return heartbeat;
    }

    @Implementation
    protected static int combine(int ammoId, int weaponId, int exec) {
        check();
        requests.add("combine " + ammoId + " " + weaponId + " " + exec);
        // Every action returns 0 whatever it is asked.
        return 0;
    }

    @Implementation
    protected static int use(int id) {
        check();
        requests.add("use " + id);
        return 0;
    }

    @Implementation
    protected static int sort() {
        check();
        requests.add("sort");
        return 0;
    }
}
