package com.km.sunnymoonfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files to fit within a given size, sampling while decoding so that a large photo is
 * never held at full size.
 */
public class ThumbnailLoader {

    private final int mWidth;
    private final int mHeight;

    public ThumbnailLoader(Context context, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Returns the image at path fitted within the loader's size with its aspect kept, in ARGB_8888
     * when keepAlpha is true and RGB_565 otherwise; null when the file can't be decoded.
     */
    public Bitmap getBitmap(String path, boolean keepAlpha) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only the size. A file that can't be decoded leaves no positive size, so
        // null is returned before any pixels are read.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Halves while either side would still reach the target after one more halving. For
        // example, 4000 x 3000 into 480 x 320 gives sample 8, decoding 500 x 375, which scale
        // 0.853 then brings to 427 x 320.
        while (options.outWidth / (sample * 2) >= mWidth || options.outHeight / (sample * 2) >= mHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = keepAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(mWidth * 1f / bitmap.getWidth(), mHeight * 1f / bitmap.getHeight());
        // Never enlarged: a picture already within the size comes back as decoded.
        if (scale >= 1f) {
            return bitmap;
        }
        // At least one pixel per side, so a very thin picture still gives a valid bitmap.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // Recycled only when a new bitmap came back, so the returned one is never recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
