package com.km.sunnymoonfaces;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Effects on bitmaps.
 */
public class BitmapEffectUtil {

    /** Share of the half width and half height over which the edges fade out. */
    private static final float FEATHER = 0.3f;

    /**
     * Returns a new ARGB_8888 bitmap with the pixels of source, whose alpha fades from opaque
     * inside the inscribed ellipse's inner part to transparent at the edges.
     */
    public static Bitmap getGradualyTransparentEdgesBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel centres, scaled so that the inscribed ellipse has radius 1 on both axes.
                // For example, x = 0 in a 100-wide bitmap gives (0.5 - 50) / 50 = -0.99.
                float dx = (x + 0.5f - halfWidth) / halfWidth;
                float dy = (y + 0.5f - halfHeight) / halfHeight;
                // 0 in the middle, 1 on the inscribed ellipse
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                // Opaque out to distance 0.7, then falling linearly to 0 at 1. For example,
                // distance 0.85 gives 0.15 / 0.3 = 0.5. The corners lie past 1 and clamp to 0.
                float opacity = Math.max(0f, Math.min(1f, (1f - distance) / FEATHER));
                int pixel = pixels[y * width + x];
                // Scales the pixel's own alpha and keeps its colour bits, so a pixel that was
                // already transparent stays so.
                pixels[y * width + x] = (Math.round(Color.alpha(pixel) * opacity) << 24) | (pixel & 0xFFFFFF);
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
