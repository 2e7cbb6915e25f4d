/*
 * Bitmap helpers that scale a drawable resource to a width, or crop a region and blur it. The blur
 * is separable: boxBlur runs once along rows and once along columns.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class GraphicsHelper {

    private GraphicsHelper() {
    }

    /** Decodes a drawable and scales it to the given width, keeping its aspect ratio. */
    public static Bitmap getScaledBitmap(int resId, int width) {
        Bitmap bitmap = BitmapFactory.decodeResource(App.get().getResources(), resId);
        // Keeps the aspect ratio, for example a 200x100 image at width 50 gives round(100*50/200)
        // = 25. max(1, …) keeps very wide images at least one pixel high.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Cuts the region that starts at (x, y) and is width by height (kept inside the source) and
     * blurs it with a box blur of the given radius, once across and once down.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius, int width, int height, int x, int y) {
        // Clamped to what lies right of x and never below 1, for example source width 100, x 90
        // and width 30 give 10.
        int w = Math.max(1, Math.min(width, source.getWidth() - x));
        int h = Math.max(1, Math.min(height, source.getHeight() - y));
        int[] pixels = new int[w * h];
        // x and y are clamped to the last pixel so the read always starts inside the source.
        source.getPixels(pixels, 0, w, Math.min(x, source.getWidth() - 1), Math.min(y, source.getHeight() - 1), w, h);
        pixels = boxBlur(boxBlur(pixels, w, h, radius, 1, w), h, w, radius, w, 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Averages each pixel with its neighbours along one direction: step apart, lines line apart. */
    private static int[] boxBlur(int[] in, int length, int lines, int radius, int step, int line) {
        int[] out = new int[in.length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is cut at the edges, so n counts only real neighbours: radius 2 at i
                // = 0 averages 3 pixels.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[l * line + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
                // Each channel is averaged on its own with integer division, so fractions are
                // dropped.
                out[l * line + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
