package net.obretro.utils;

import android.graphics.Bitmap;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Box blur, one horizontal and one vertical pass. Always returns a new bitmap and leaves src
     * untouched, so the caller may recycle src afterwards.
     */
    public static Bitmap fastblur(Bitmap src, int radius) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return result;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);

        blur(pixels, tmp, w, h, radius, 1, w);
        blur(tmp, pixels, h, w, radius, w, 1);

        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Blurs along lines of the given length. step moves along a line and lineStep moves to the
     * next line, so the same code does rows and columns.
     */
    private static void blur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Window [i - radius, i + radius], clamped to the line's edges.
            for (int k = -radius; k <= radius; k++) {
                int p = in[base + clamp(k, length) * step];
                a += (p >>> 24); r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            int size = 2 * radius + 1;
            for (int i = 0; i < length; i++) {
                out[base + i * step] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
                int add = in[base + clamp(i + radius + 1, length) * step];
                int sub = in[base + clamp(i - radius, length) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
