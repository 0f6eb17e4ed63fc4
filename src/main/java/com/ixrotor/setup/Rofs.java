package com.ixrotor.setup;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader for Rofs archives: directory parsing, chunk decryption and
 * optional LZSS depacking.
 */
public final class Rofs {

    /**
     * This is LCG state shared by all calls. It is only touched inside the synchronized decrypt,
     * so concurrent reads cannot interleave their key streams.
     */
    private static int key;

    /** A 64-entry table of chunk lengths between decrypt key changes. */
    private static final int BASE[] = {230, 420, 230, 453, 304, 232, 987, 139, 321, 398, 942,
        313, 240, 634, 713, 432, 503, 129, 312, 645, 602, 347, 783, 821, 740, 502, 323, 209,
        823, 901, 123, 198, 821, 321, 390, 673, 589, 834, 507, 997, 432, 109, 320, 192, 902,
        363, 523, 154, 577, 222, 350, 858, 603, 340, 104, 744, 801, 113, 432, 562, 729, 611,
        356, 656};

    private Rofs() {
    }

    /** A directory entry: file name, absolute offset and length. */
    public static final class Entry {
        public final String name;
        public final int offset;
        public final int length;

        Entry(String name, int offset, int length) {
            this.name = name;
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * Parses the archive directory. The directory offset (in 8-byte units)
     * follows the NUL-terminated string at byte 21; the directory holds a
     * file count, then per file an offset (in 8-byte units), a length and a
     * NUL-terminated name.
     */
    public static List<Entry> directory(byte[] archive) {
        // This skips the NUL-terminated string at byte 21. indexOf0 returns -1 when there is no
        // NUL, which makes start 0.
        int start = indexOf0(archive, 21) + 1;
        // The offset is in 8-byte units; for example, a stored 0x100 puts the directory at byte
        // 0x800.
        int dirOffset = Le.s32(archive, start) << 3;
        int files = Le.s32(archive, dirOffset);
        int pos = dirOffset + 4;
        List<Entry> out = new ArrayList<>();
        for (int i = 0; i < files; i++) {
            int offset = Le.s32(archive, pos);
            int length = Le.s32(archive, pos + 4);
            pos += 8;
            int nameEnd = indexOf0(archive, pos);
            String name = new String(archive, pos, nameEnd - pos, StandardCharsets.US_ASCII);
            // Offsets are turned into absolute bytes here, so readFile uses them as given.
            out.add(new Entry(name, offset << 3, length));
            pos = nameEnd + 1;
        }
        return out;
    }

    /** Reads <code>file</code> (case-insensitive) from the archive, or null. */
    public static byte[] read(byte[] archive, String file) {
        for (Entry e : directory(archive)) {
            // If names repeat, the first match wins.
            if (e.name.equalsIgnoreCase(file)) {
                return readFile(archive, e.offset);
            }
        }
        return null;
    }

    public static byte[] readFile(byte[] a, int offset) {
        // At this offset: u16 data offset, u16 chunk count, s32 unpacked size,
        // then 8 bytes holding the Hi_Comp magic, XORed with byte[15];
        // after that the chunk keys and the chunk lengths.
        int dataOffset = Le.u16(a, offset);
        int count = Le.u16(a, offset + 2);
        int unpacked = Le.s32(a, offset + 4);
        byte[] magicBytes = new byte[8];
        int xor = a[offset + 15] & 0xFF;
        for (int i = 0; i < 8; i++) {
            magicBytes[i] = (byte) ((a[offset + 8 + i] & 0xFF) ^ xor);
        }
        // Only the first seven decoded bytes are compared; the eighth plays no part.
        boolean compressed = new String(magicBytes, 0, 7, StandardCharsets.ISO_8859_1).equals("Hi_Comp");
        // Chunks start dataOffset bytes past this header and follow each other with no gaps.
        int p = dataOffset + offset;

        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(unpacked, 0));
        for (int i = 0; i < count; i++) {
            int pseed = Le.s32(a, offset + 16 + (i << 2));
            // The lengths follow all the keys; for example, with 3 chunks the keys sit at +16..+27
            // and the lengths at +28..+39.
            int plen = Le.s32(a, offset + 16 + (count << 2) + (i << 2));
            byte[] chunk = new byte[plen];
            System.arraycopy(a, p, chunk, 0, plen);
            p += plen;
            decrypt(chunk, pseed);
            if (compressed) {
                // Each chunk is depacked on its own into at most 32768 bytes.
                chunk = depack(chunk, 32768);
            }
            out.write(chunk, 0, chunk.length);
        }
        // Clamp to <code>unpacked</code>.
        byte[] all = out.toByteArray();
        // Output longer than the header's unpacked size is cut to it; shorter output is returned
        // as is.
        if (all.length <= unpacked) {
            return all;
        }
        byte[] clamped = new byte[unpacked];
        System.arraycopy(all, 0, clamped, 0, unpacked);
        return clamped;
    }

    /** One LCG step; returns the top byte of the new key. */
    private static int next() {
        key = key * 1566083941 - 2147483637;
        return key >>> 24;
    }

    private static synchronized void decrypt(byte[] buf, int seed) {
        key = seed;
        int v = next();
        // The top key byte is 0..255, so j stays in 0..62.
        int j = next() % 63;
        int count = 0;
        for (int i = 0; i < buf.length; i++) {
            // A run covers BASE[j] + 1 bytes with one XOR value; for example, an entry of 230 XORs
            // 231 bytes before the key moves on.
            if (count > BASE[j]) {
                j = next() % 63;
                v = next();
                count = 0;
            }
            buf[i] ^= v;
            count++;
        }
    }

    /** LZSS depacker with a 4096-byte sliding window and 9-bit tokens. */
    private static byte[] depack(byte[] data, int dsize) {
        // The first 4096 bytes hold each value 0..255 repeated 16 times, so early back references
        // read defined data. The 256 extra bytes absorb copies that start near 4095 and run up to
        // 17 bytes past it.
        byte[] window = new byte[4096 + 256];
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 16; j++) {
                window[(i << 4) + j] = (byte) i;
            }
        }
        byte[] buf = new byte[dsize];
        int flen = data.length;
        int src = 0;
        int j = 0;
        int shift = 0;
        int pos = 0;
        while (src < flen && j < dsize) {
            shift++;
            // Tokens are 9 bits, read most significant bit first. shift is the bit offset, and
            // after 8 tokens the stream has moved one whole extra byte. Bit 8 set marks a back
            // reference.
            int diplen = (data[src] & 0xFF) << shift;
            int next = src + 1;
            if (next < flen) {
                diplen |= (data[next] & 0xFF) >> (8 - shift);
            }
            if (shift == 8) {
                next = src + 2;
                shift = 0;
            }
            if ((diplen & 256) == 0) {
                // Literal byte.
                byte b = (byte) diplen;
                buf[j] = b;
                j++;
                window[pos] = b;
                pos++;
            } else {
                // Back reference into the window.
                if (next >= flen) {
                    break;
                }
                int bit = ((data[next] & 0xFF) << shift) & 0xFF;
                if (++next < flen) {
                    bit |= (data[next] & 0xFF) >> (8 - shift);
                }
                // The length is 2..17 from the low 4 bits, clamped to the space left in buf.
                int cpylen = Math.min((bit & 0xF) + 2, dsize - j);
                // The 12-bit window position takes its high 8 bits from the token and its low 4
                // bits from the next byte.
                int start = ((bit >> 4) & 0xFFF) | ((diplen & 0xFF) << 4);
                // Copying through a temporary means overlapping references repeat the source as it
                // stood before this copy.
                byte[] chunk = new byte[cpylen];
                System.arraycopy(window, start, chunk, 0, cpylen);
                System.arraycopy(chunk, 0, buf, j, cpylen);
                System.arraycopy(chunk, 0, window, pos, cpylen);
                j += cpylen;
                pos += cpylen;
            }
            src = next;
            // pos wraps only after a copy, so a copy may spill into the tail past 4096.
            if (pos >= 4096) {
                pos = 0;
            }
        }
        byte[] out = new byte[j];
        System.arraycopy(buf, 0, out, 0, j);
        return out;
    }

    private static int indexOf0(byte[] a, int from) {
        for (int i = from; i < a.length; i++) {
            if (a[i] == 0) {
                return i;
            }
        }
        return -1;
    }
}
