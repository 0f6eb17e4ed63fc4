/*
 * Stand-in for SDL2's Java glue (org.libsdl.app.SDLActivity), which no registry serves. It loads
 * the libraries as SDL does and shows a plain surface; SDL2's renderer and the native main it
 * would start are not here.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.TextView;

import java.util.Arrays;

public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected String getMainSharedObject() {
        return "libmain.so";
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) SDL.loadLibrary(lib, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError e) {
            String why = "The game could not be loaded: " + e.getMessage();
            Log.e("SDL", why);
            TextView message = new TextView(this);
            message.setText(why);
            setContentView(message);
            finish();
            return;
        }
        setContentView(new SurfaceView(this));
        // Where SDL would start the native main of the loaded game.
        Log.i("SDL", "main " + getMainSharedObject() + " " + Arrays.toString(getArguments()));
    }
}
