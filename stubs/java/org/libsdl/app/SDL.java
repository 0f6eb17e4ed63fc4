/*
 * Stand-in for SDL2's Java glue (org.libsdl.app.SDL), which no registry serves. SDL2's own native
 * library is not here: loadLibrary only says so.
 */
package org.libsdl.app;

import android.content.Context;
import android.util.Log;

public class SDL {
    /** Stands in for loading SDL2's native library lib<name>.so. */
    public static void loadLibrary(String name, Context context) {
        Log.i("SDL", "stand-in: lib" + name + ".so is not loaded");
    }
}
