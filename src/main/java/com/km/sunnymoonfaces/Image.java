package com.km.sunnymoonfaces;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * A bitmap placed on a view by its centre, its x and y scale and its angle in radians, which
 * CustomTouch moves, scales and turns.
 */
public class Image {

    /** The smallest width or height, in dp, that an image may be given and still be touched. */
    private static final float MIN_TOUCH_SIZE_DP = 24;

    private Bitmap mBitmap;
    private final int mWidth;
    private final int mHeight;
    private final float mMinSize;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private int mAlpha = 255;
    private float mCenterX, mCenterY, mScaleX = 1, mScaleY = 1, mAngle;

    public Image(Bitmap bitmap, Resources res) {
        mBitmap = bitmap;
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        // 24 dp in pixels, for example 72 at density 3.
        mMinSize = MIN_TOUCH_SIZE_DP * res.getDisplayMetrics().density;
    }

    /** Places the image at its own size in the middle of the screen. */
    public void load(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        place(metrics.widthPixels / 2f, metrics.heightPixels / 2f, 1, 1, 0);
    }

    /** Places the image so that it fills rect. */
    public void load(Resources res, Rect rect) {
        // Each axis is scaled on its own, so the image fills rect even when the aspects differ.
        // For example, a 64 x 64 bitmap in a 64 x 64 rect gets scale 1 on both axes.
        place(rect.exactCenterX(), rect.exactCenterY(), rect.width() * 1f / mWidth, rect.height() * 1f / mHeight, 0);
    }

    private void place(float centerX, float centerY, float scaleX, float scaleY, float angle) {
        mCenterX = centerX;
        mCenterY = centerY;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mAngle = angle;
    }

    public void unload() {
        // Only the bitmap goes; the place stays, and draw then skips the image.
        mBitmap = null;
    }

    /**
     * Takes the centre, scale and angle from pos; answers false, changing nothing, where the image
     * would become too small to touch.
     */
    public boolean setPos(PositionAndScale pos) {
        float scaleX = pos.scaleX;
        float scaleY = pos.scaleY;
        if (!pos.updateScaleXY) {
            // one scale for both axes keeps the image's own aspect
            float factor = pos.scale / ((mScaleX + mScaleY) / 2);
            scaleX = mScaleX * factor;
            scaleY = mScaleY * factor;
        }
        // Checked on the unturned size. A refusal keeps the old centre too, so a pinch past the
        // limit also stops the drag for that event.
        if (mWidth * scaleX < mMinSize || mHeight * scaleY < mMinSize) {
            return false;
        }
        place(pos.centerX, pos.centerY, scaleX, scaleY, pos.angle);
        return true;
    }

    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        // save and restore keep this image's transforms off whatever the canvas draws next.
        canvas.save();
        canvas.translate(mCenterX, mCenterY);
        // Scaled first, then turned, then moved: the bitmap, drawn at minus half its size, is
        // scaled and turned about its own centre.
        canvas.rotate((float) Math.toDegrees(mAngle));
        canvas.scale(mScaleX, mScaleY);
        // Set on every draw, so mAlpha overrides any alpha set on the paint through getPaint.
        mPaint.setAlpha(mAlpha);
        canvas.drawBitmap(mBitmap, -mWidth / 2f, -mHeight / 2f, mPaint);
        canvas.restore();
    }

    /** Whether the point falls on the image as it is drawn, turned about its centre. */
    public boolean containsPoint(float x, float y) {
        // Turns the point by minus the angle into the image's own axes, the inverse of draw.
        double cos = Math.cos(-mAngle);
        double sin = Math.sin(-mAngle);
        double dx = x - mCenterX;
        double dy = y - mCenterY;
        double localX = dx * cos - dy * sin;
        double localY = dx * sin + dy * cos;
        // Points on the border count as inside.
        return Math.abs(localX) <= mWidth * mScaleX / 2 && Math.abs(localY) <= mHeight * mScaleY / 2;
    }

    public boolean isFixed() {
        return false;
    }

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getAngle() {
        return mAngle;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The bounds of the image before it is turned, in view coordinates. */
    public float getMinX() {
        return mCenterX - mWidth * mScaleX / 2;
    }

    public float getMaxX() {
        return mCenterX + mWidth * mScaleX / 2;
    }

    public float getMinY() {
        return mCenterY - mHeight * mScaleY / 2;
    }

    public float getMaxY() {
        return mCenterY + mHeight * mScaleY / 2;
    }

    /** A position, scale and angle, with which of them a gesture may change. */
    public static class PositionAndScale {
        /**
         * Read and written directly by CustomTouch and Image within the package.
         */
        float centerX, centerY, scale, scaleX, scaleY, angle;
        boolean updateScale, updateScaleXY, updateAngle;

        public void set(float centerX, float centerY, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }
    }
}
