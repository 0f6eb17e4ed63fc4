/*
 * Static readers for little-endian integers at an offset; an offset too close to the end throws.
 */
package com.ixrotor.setup;

/** Little-endian reads from a byte array. */
final class Le {
    private Le() {
    }

    static int u8(byte[] d, int at) {
        return d[at] & 0xFF;
    }

    static int u16(byte[] d, int at) {
        return (d[at] & 0xFF) | (d[at + 1] & 0xFF) << 8;
    }

    static int s16(byte[] d, int at) {
        // Casting to short makes 0xFFFF read as −1.
        return (short) u16(d, at);
    }

    static int s32(byte[] d, int at) {
        return u16(d, at) | u16(d, at + 2) << 16;
    }
}
