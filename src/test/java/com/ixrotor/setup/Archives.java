package com.ixrotor.setup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Game files for tests: Rofs archives, TIM images and room scripts. */
final class Archives {
    private Archives() {
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** An archive of the files, each stored whole in one encrypted chunk. */
    static byte[] rofs(Map<String, byte[]> files) {
        ByteBuffer b = buffer(1 << 20);
        b.position(32);
        List<Integer> offsets = new ArrayList<>();
        for (byte[] data : files.values()) {
            b.position((b.position() + 7) & ~7);
            offsets.add(b.position());
            // Data offset 24, one chunk; no Hi_Comp magic, so not packed; key, then length.
            b.putShort((short) 24).putShort((short) 1).putInt(data.length).put(new byte[8])
                    .putInt(0x1234567).putInt(data.length).put(data);
        }
        b.position((b.position() + 7) & ~7);
        b.putInt(22, b.position() >> 3);
        b.putInt(files.size());
        int i = 0;
        for (var e : files.entrySet()) {
            b.putInt(offsets.get(i++) >> 3).putInt(e.getValue().length)
                    .put(e.getKey().getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        }
        byte[] a = Arrays.copyOf(b.array(), b.position());
        // The key stream is XORed, so reading a plain chunk gives it encrypted.
        for (int off : offsets) {
            byte[] chunk = Rofs.readFile(a, off);
            System.arraycopy(chunk, 0, a, off + 24, chunk.length);
        }
        return a;
    }

    /** A 16-bit direct-colour TIM of one colour. */
    static byte[] tim(int w, int h, short color) {
        ByteBuffer b = buffer(20 + w * h * 2);
        b.putInt(0x10).putInt(2).putInt(12 + w * h * 2).putInt(0).putShort((short) w).putShort((short) h);
        while (b.hasRemaining()) b.putShort(color);
        return b.array();
    }

    /**
     * A room script of one procedure: a door to stage 0 room 0x0B behind a check of flag 9/3, then
     * item 12 with flag 44.
     */
    static byte[] room() {
        ByteBuffer b = buffer(200);
        b.putInt(72, 96).position(96);
        b.putShort((short) 2);
        b.put(new byte[] {0x06, 0, 40, 0}).put(new byte[] {0x4C, 9, 3, 1});
        ByteBuffer door = buffer(32).put(0, (byte) 0x61).put(1, (byte) 4).putShort(6, (short) 1000)
                .putShort(8, (short) -2000).putShort(10, (short) 500).putShort(12, (short) 300)
                .put(22, (byte) 0).put(23, (byte) 0x0B).put(29, (byte) 7).put(30, (byte) 3);
        ByteBuffer item = buffer(22).put(0, (byte) 0x67).put(1, (byte) 12).putShort(6, (short) 100)
                .putShort(8, (short) 200).putShort(10, (short) 50).putShort(12, (short) 60)
                .putShort(18, (short) 44);
        b.put(door.array()).put(item.array()).put((byte) 1);
        return b.array();
    }
}
