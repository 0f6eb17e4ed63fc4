/*
 * Tests the launcher's scanners and readiness checks on byte buffers and files built inside each
 * test. Room scripts go through RdtScan.scan, and archive payloads are packed as LZSS and read
 * back through Rofs.readFile. Title images are written as Rofs4.dat into the app's external files
 * folder, where TitleArt.load finds them. Readiness is checked by rewriting a game's marker file
 * and creating or deleting its library next to it.
 */
package com.ixrotor.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the launcher: room scripts, archives, title images and the build stamp. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Every test buffer is little-endian, so each multi-byte put below is stored low byte first.
     */
    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void elseBranchesAndUncalledProceduresInRoomScripts() {
        ByteBuffer b = buffer(300);
        // Offset 72 holds 96, where four procedure offsets start, each relative to 96: procedure 0
        // starts at 8 and runs 16+32+2 = 50 bytes, which puts procedure 1 at 58.
        b.putInt(72, 96).position(96);
        b.putShort((short) 8).putShort((short) 58).putShort((short) 120).putShort((short) 142);
        // Procedure 0: if (flag 1/2 clear) {} else { door }, then calls procedure 2.
        b.put(new byte[] {0x06, 0, 12, 0, 0x4C, 1, 2, 0, 0x04, 0, 0, 0, 0x07, 0, 36, 0});
        b.put(buffer(32).put(0, (byte) 0x61).putShort(6, (short) 100).array());
        b.put(new byte[] {0x19, 2});
        // Procedure 1: a four-point door, then item 1; 2: item 2; 3, never called: item 3.
        ByteBuffer quad = buffer(40).put(0, (byte) 0x62).putShort(6, (short) 300).putShort(8, (short) 50)
                .putShort(10, (short) 100).putShort(12, (short) 70).putShort(14, (short) 300)
                .putShort(16, (short) 90).putShort(18, (short) 100).putShort(20, (short) 10);
        // The door's points, as (x, z), are (300,50), (100,70), (300,90) and (100,10), so the
        // expected box is x 100, z 10, width 300−100 = 200 and depth 90−10 = 80.
        b.put(quad.array());
        for (int id = 1; id <= 3; id++) b.put(buffer(22).put(0, (byte) 0x67).put(1, (byte) id).array());
        b.put((byte) 1);

        RdtScan.Result r = RdtScan.scan(b.array());
        assertEquals(2, r.doors.size());
        assertEquals("[{ck=[[1, 2, 0]], else=true}]", r.doors.get(0).get("when").toString());
        assertEquals(List.of(100, 10, 200, 80), List.of(r.doors.get(1).get("x"), r.doors.get(1).get("z"),
                r.doors.get(1).get("w"), r.doors.get(1).get("d")));
        List<Object> items = new ArrayList<>();
        for (var it : r.items) items.add(it.get("id"));
        // Item 3 is absent because it sits only in the procedure that nothing calls.
        assertEquals(List.of(1, 2), items);
    }

    /** A one-chunk archive file of the LZSS stream, as the game packs it. */
    private static byte[] unpack(int unpacked, int... tokens) {
        // Tokens are 9 bits (bit 8 marks a reference) then, for a reference, 8 more, MSB first.
        StringBuilder bits = new StringBuilder();
        // OR-ing in the bit just above the token keeps leading zeros, and substring(1) drops it
        // again. 'A' becomes the nine bits 001000001, and −0x10000 becomes 0x30000, whose last 17
        // bits are a 1 then sixteen zeros.
        for (int t : tokens) bits.append(Integer.toBinaryString(t < 0 ? -t | 0x20000 : t | 0x200).substring(1));
        while (bits.length() % 8 != 0) bits.append('0');
        byte[] stream = new byte[bits.length() / 8];
        for (int i = 0; i < stream.length; i++) stream[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        // The header is laid out as: 24, 1, the payload length, eight zero bytes, 77, the length
        // again, then the payload.
        byte[] a = buffer(24 + stream.length).putShort((short) 24).putShort((short) 1).putInt(stream.length)
                .put(new byte[8]).putInt(77).putInt(stream.length).put(stream).array();
        System.arraycopy(Rofs.readFile(a, 0), 0, a, 24, stream.length);
        // The unpacked size goes at offset 4 and the seven-byte "Hi_Comp" tag over the zeros at 8.
        // The second readFile then depacks the payload and cuts the result to that size.
        ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN).putInt(4, unpacked)
                .put(8, "Hi_Comp".getBytes(StandardCharsets.US_ASCII), 0, 7);
        return Rofs.readFile(a, 0);
    }

    @Test
    public void packedFilesAreDepackedAndCutToTheirSize() {
        // Literals A and B, then a reference to window position 0, length 2: ABAB.
        assertEquals("ABAB", new String(unpack(4, 'A', 'B', -(0x100 << 8 | 0x00)), StandardCharsets.US_ASCII));
        // A reference before anything was written reads the window's initial bytes (0x05 at 0x50).
        assertArrayEquals(new byte[] {5, 5, 5}, unpack(3, -(0x105 << 8 | 0x01)));
    }

    @Test
    public void titleArtSkipsPalettedImagesAndCropsBlackRows() throws Exception {
        // A paletted TIM: header, a 16-byte palette block, a 16-byte image block.
        byte[] paletted = buffer(40).putInt(0x10).putInt(0x09).putInt(16).position(24).putInt(16).array();
        byte[] tim = Archives.tim(2, 3, (short) 0x03E0);
        // Zeroing bytes 20–23 and 28–31 blacks the first and third rows of the 2×3 image, so only
        // its middle row should survive cropping.
        for (int i : new int[] {20, 21, 22, 23, 28, 29, 30, 31}) tim[i] = 0;
        byte[] titles = new byte[paletted.length + tim.length];
        System.arraycopy(paletted, 0, titles, 0, paletted.length);
        System.arraycopy(tim, 0, titles, paletted.length, tim.length);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Files.write(new File(dir, "Rofs4.dat").toPath(), Archives.rofs(Map.of("TITLEU.DAT", titles)));
        TitleArt art = TitleArt.load(dir);
        // The paletted image comes first in the file and is skipped, so only the second image
        // fills a slot.
        assertNull(art.re3);
        assertEquals(1, art.merce.getHeight());
        assertNull(art.backdrop);
    }

    @Test
    public void aLibraryIsReadyOnlyWithTheStampOfThisToolchain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OnDeviceBuild.Game g = OnDeviceBuild.Game.RE3;
        File marker = new File(app.getFilesDir(), "game/" + g.marker);
        marker.getParentFile().mkdirs();
        OnDeviceBuild.library(app, g).createNewFile();
        String version = new String(app.getAssets().open("toolchain.version").readAllBytes()).trim();
        // A stamp naming a different toolchain version must make the library count as not ready.
        Files.writeString(marker.toPath(), g.sha() + " older");
        assertFalse(OnDeviceBuild.ready(app, g));
        // The exact "sha version" stamp with a trailing newline is accepted.
        Files.writeString(marker.toPath(), g.sha() + " " + version + "\n");
        assertTrue(OnDeviceBuild.ready(app, g));
        // The marker and library belong to RE3 only, so MERCE stays not ready.
        assertFalse(OnDeviceBuild.ready(app, OnDeviceBuild.Game.MERCE));
        OnDeviceBuild.library(app, g).delete();
        // A matching stamp alone is not enough once the library file is gone.
        assertFalse(OnDeviceBuild.ready(app, g));
    }
}
