package com.ixrotor.setup;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * Title art from <code>Rofs4.dat</code>, decoded to bitmaps: the first two
 * TIMs of <code>TITLEU.DAT</code> and <code>SELE_BGU.TIM</code>.
 */
final class TitleArt {

    /** The two title images, each <code>null</code> if unreadable. */
    final Bitmap re3;
    final Bitmap merce;
    /** The selector backdrop. */
    final Bitmap backdrop;

    private TitleArt(Bitmap re3, Bitmap merce, Bitmap backdrop) {
        this.re3 = re3;
        this.merce = merce;
        this.backdrop = backdrop;
    }

    /** Loads the art from <code>dir/Rofs4.dat</code>, or <code>null</code>. */
    static TitleArt load(File dir) {
        File dat = new File(dir, "Rofs4.dat");
        if (!dat.isFile()) {
            return null;
        }
        try {
            byte[] archive = MapExport.readFile(dat);
            byte[] titles = Rofs.read(archive, "TITLEU.DAT");
            byte[] sele = Rofs.read(archive, "SELE_BGU.TIM");
            // The second TIM starts where the first ends. -1 makes tim return null.
            int second = titles == null ? -1 : next(titles, 0);
            return new TitleArt(tim(titles, 0), tim(titles, second), tim(sele, 0));
        } catch (IOException | RuntimeException e) {
            return null; // art is optional
        }
    }

    /** Offset of the next TIM in a concatenated TIM pack, or -1. */
    private static int next(byte[] d, int pos) {
        // skip the CLUT block when flagged, then the image block
        if (pos < 0 || pos + 8 > d.length || Le.s32(d, pos) != 0x10) {
            return -1;
        }
        // The header is 8 bytes: magic 0x10, then flags. Flag bit 3 means a CLUT block comes
        // first, and each block starts with its own byte length; for example, a 44-byte CLUT at 8
        // puts the image block at 52.
        int next = pos + 8;
        if ((Le.s32(d, pos + 4) & 0x8) != 0) {
            next += Le.s32(d, next);
        }
        return next + Le.s32(d, next);
    }

    private static Bitmap tim(byte[] d, int pos) {
        if (d == null || pos < 0 || pos + 20 > d.length || Le.s32(d, pos) != 0x10) {
            return null;
        }
        // Only 16-bit direct-color TIMs (mode 2) are decoded.
        if ((Le.s32(d, pos + 4) & 0xF) != 2) {
            return null;
        }
        // In mode 2 the image block starts at +8, and its width in 16-bit units equals the pixel
        // width.
        int w = Le.u16(d, pos + 16);
        int h = Le.u16(d, pos + 18);
        if (w <= 0 || h <= 0 || pos + 20 + w * h * 2 > d.length) {
            return null;
        }
        int[] px = new int[w * h];
        int o = pos + 20;
        for (int i = 0; i < px.length; i++, o += 2) {
            int v = Le.u16(d, o);
            // Each 5-bit channel is scaled to 8 bits (31 gives 255, 16 gives 131). The low bits
            // become red, and bit 15 is ignored, so every pixel is opaque.
            px[i] = 0xFF000000 | ((v & 0x1F) * 255 / 31) << 16
                    | (((v >> 5) & 0x1F) * 255 / 31) << 8
                    | (((v >> 10) & 0x1F) * 255 / 31);
        }
        // Crop the black rows at the top and bottom.
        int top = 0;
        int bottom = h;
        // At least one row always remains, so an all-black image crops to a single row.
        while (top < h - 1 && blackRow(px, w, top)) {
            top++;
        }
        while (bottom > top + 1 && blackRow(px, w, bottom - 1)) {
            bottom--;
        }
        // An offset of top * w with stride w selects rows top through bottom - 1.
        return Bitmap.createBitmap(px, top * w, w, w, bottom - top, Bitmap.Config.ARGB_8888);
    }

    /** Whether every pixel of the row is near black. */
    private static boolean blackRow(int[] px, int w, int row) {
        for (int i = 0; i < w; i++) {
            int p = px[row * w + i];
            // A row counts as black only if every channel of every pixel is at most 24.
            if (((p >> 16) & 0xFF) > 24 || ((p >> 8) & 0xFF) > 24 || (p & 0xFF) > 24) {
                return false;
            }
        }
        return true;
    }
}
