/*
 * Blurs a bitmap with two box-blur passes that share one sliding-window routine. The first pass
 * walks rows into a scratch array, the second walks columns back into the first array, and that
 * array becomes a new ARGB_8888 bitmap. Running per-channel sums keep the cost per pixel the same
 * for any radius.
 */
package app.graphics.common.util;

import android.graphics.Bitmap;

public class BlurUtil {

    /**
     * Returns a new bitmap of the same size, box-blurred with the given radius across and then
     * down. The source stays as it was.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        final int[] across = new int[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows: step 1 moves along a row and lineStep width jumps to the next row.
        blurLines(pixels, across, width, height, 1, width, radius);
        // Columns, with the roles swapped, written back into pixels, which is free to reuse now
        // that across holds the row pass.
        blurLines(across, pixels, height, width, width, 1, radius);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel with `radius` neighbours on either side along `lines` lines of `length`
     * pixels, `step` apart within a line and `lineStep` apart between lines. Edges repeat.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        final int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            final int start = line * lineStep;
            final int[] sums = new int[4];
            // Seeds the window around index 0, where clamped indices count the first pixel again:
            // with radius 1, a line a, b, c starts at a + a + b.
            for (int i = -radius; i <= radius; i++) {
                addChannels(sums, in[start + clamp(i, length) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                // A mean of bytes stays within 0..255, so each channel fits its 8 bits; integer
                // division rounds down.
                out[start + i * step] = (sums[0] / window) << 24 | (sums[1] / window) << 16
                        | (sums[2] / window) << 8 | sums[3] / window;
                // Slides the window: the pixel entering on the right is added and the one leaving
                // on the left is taken away, so a + a + b becomes a + b + c.
                addChannels(sums, in[start + clamp(i + radius + 1, length) * step], 1);
                addChannels(sums, in[start + clamp(i - radius, length) * step], -1);
            }
        }
    }

    private static void addChannels(int[] sums, int color, int sign) {
        // The unsigned shift keeps an alpha of 0xFF at 255 instead of going negative.
        sums[0] += sign * (color >>> 24);
        sums[1] += sign * ((color >> 16) & 0xFF);
        sums[2] += sign * ((color >> 8) & 0xFF);
        sums[3] += sign * (color & 0xFF);
    }

    private static int clamp(int i, int length) {
        // For example, clamp(-2, 5) = 0 and clamp(7, 5) = 4.
        return Math.max(0, Math.min(length - 1, i));
    }
}
