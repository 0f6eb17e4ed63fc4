/*
 * Reads an input stream to its end into one byte array, copying through a 16 KB buffer until read
 * reports no more bytes.
 */
package com.ixrotor.hud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Small stream helpers. */
final class Io {
    private Io() {}

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
