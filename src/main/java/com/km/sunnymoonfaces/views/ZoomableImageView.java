package com.km.sunnymoonfaces.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its bitmap fitted to the view; a pinch zooms it in and out, and a drag moves the zoomed
 * image, never past its edges.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private Bitmap mBitmap;
    /** The zoom over the fitted size. */
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX, mMatrix alone places the bitmap, through setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom stays between 1 (fitted) and 4, and only the part left after clamping
                // is applied. For example, zoom 3.5 and a pinch of 1.5 give 4, a factor of about
                // 1.14.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                // Scaled about the fingers' focus, so the point between them stays put before
                // keepInside corrects the edges.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Kept before fit, which reads it.
        mBitmap = bitmap;
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A bitmap set before layout has no view size to fit to, so it is fitted here once the
        // size is known.
        fit();
    }

    /** Fits the bitmap into the view, centred. */
    private void fit() {
        // The zoom is reset even when nothing can be fitted, so the next fit starts from 1.
        mZoom = 1f;
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF source = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        mMatrix.setRectToRect(source, view, Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is current for the drag below.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Two fingers only pinch; they never drag.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInside();
                }
                // Updated even without a drag, so the first drag after a pinch starts from where
                // the finger is and does not jump.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left down goes on dragging from where it is
                int left = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(left);
                mLastY = event.getY(left);
                break;
        }
        // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    /**
     * Shifts the image so that it leaves no gap at an edge it is larger than, and stays centred
     * along a side it is smaller than.
     */
    private void keepInside() {
        if (mBitmap == null) {
            return;
        }
        RectF shown = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(shown);
        mMatrix.postTranslate(shift(shown.left, shown.right, getWidth()), shift(shown.top, shown.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    /**
     * Returns how far to move the span [start, end] along an axis of the given size. For example,
     * 200 wide in 300 at start 20 gives 50 - 20 = 30, which centres it. With start 50 and end 650
     * in 300 it gives -50, closing the left gap.
     */
    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
