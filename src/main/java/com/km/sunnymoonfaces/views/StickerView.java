package com.km.sunnymoonfaces.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.sunnymoonfaces.CustomTouch;
import com.km.sunnymoonfaces.Image;
import com.km.sunnymoonfaces.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View that draws a border, a photo and sticker images on top of it; the
 * stickers can be moved, scaled and rotated by touch.
 */
public class StickerView extends View implements CustomTouch.CommonListener {

    /** Private constant for specifying rotation mode */
    private static final int UI_MODE_ROTATE = 1;

    /** Private constant for specifying anisotropic scaling mode */
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

    /** List of image objects currently on screen */
    private List<Image> mImages = new ArrayList<Image>();


    /** Handles selecting, moving, scaling and rotating an image by one or two
     * touch points. */
    private CustomTouch multiTouchController = new CustomTouch(this);

    /** Point to keep track of current touch point(s) */
    private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();

    /** flag to show all the touch points on the screen (useful when using a
     * large monitor connected to the Android device) */
    private boolean mShowDebugInfo = true;

    /** The listener to notify when the user double taps an image. */
    private TapListener mListener;

    /** The current "mode" that the UI is in; determines whether trackball
     * motion results in rotation, anisotropic scaling, or both. */
    private int mUIMode = UI_MODE_ROTATE;

    /** A drawing paint that is used repeatedly to draw objects on the screen. */
    private Paint mPaint = new Paint();

    /** Margins around the bitmap as it is drawn inside the view */
    public RectF gapRect = new RectF();

    private int layout;

    public interface ClickListener {
        void onClickListener(int i, int x, int y);
    }

    private Bitmap mbitmap;

    private ClickListener mCLickListener;

    // Constructor
    public StickerView(Context context) {
        this(context, null);
        // The background is set in every constructor, so each constructor in the chain sets it
        // again.
        setBackgroundResource(R.drawable.bg_main);
    }

    // Constructor
    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setBackgroundResource(R.drawable.bg_main);
    }

    // Constructor
    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.bg_main);
    }


    /**
     * Record an image object.
     *
     * @param img An Image object that should be recorded, and displayed on the screen.
     */
    public void init(Image img) {
        mImages.add(img);
    }

    /**
     * Loads the most recently added image.
     *
     * @param context Context whose resources are used for loading.
     */
    public void loadImages(Context context, Rect rect) {
        Resources res = context.getResources();
        final int n = mImages.size();
        if (rect == null) {
            mImages.get(n - 1).load(res);
        } else {
            mImages.get(n - 1).load(res, rect);
        }
    }

    /**
     * Set the listener to notify when the user double taps an image.
     *
     * @param listener The listener to notify
     */
    public void setOnTapListener(TapListener listener) {
        mListener = listener;
    }

    /**
     * Iterate through the images, unloading each of them in turn.
     */
    public void unloadImages() {
        final int n = mImages.size();
        for (int i = 0; i < n; i++) {
            // instanceof is also false for null entries, so null slots are skipped rather than
            // throwing.
            if (mImages.get(i) instanceof Image)
                mImages.get(i).unload();
        }
    }

    public void unloadImage() {
        final int n = mImages.size();
        if (n > 0) {
            // Only the last image, which is the topmost one, is removed. An empty list is left
            // unchanged.
            mImages.remove(n - 1);
        }
    }

    /**
     * This uses the same fit-to-width-then-height layout as onDraw, but for a given size. That
     * lets gapRect be ready for mapPoints before the view has been drawn.
     */
    public void calculateGapRect(Point point) {
        if (mbitmap != null) {
            float ratio = mbitmap.getWidth() * 1.0f / mbitmap.getHeight() * 1.0f;
            float newheight = (point.x * 1.0f / ratio);
            float newWidth = point.x;
            gapRect.top = (point.y - newheight) / 2;
            gapRect.bottom = (point.y - newheight) / 2;
            gapRect.left = 0;
            gapRect.right = 0;

            if (newheight > point.y * 1.0f) {
                newheight = point.y;
                newWidth = point.y * 1.0f * ratio;
                gapRect.left = (point.x - newWidth) / 2;
                gapRect.right = (point.x - newWidth) / 2;

                gapRect.top = 0;
                gapRect.bottom = 0;
                Log.e("View", point.y + " height : newHeight" + newheight);

            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The border is laid out with its own local gaps, so gapRect keeps describing only the
        // photo. It is drawn before the photo so that the photo sits on top.
        if (mBorderBitmap != null) {
            float ratio = mBorderBitmap.getWidth() * 1.0f
                    / mBorderBitmap.getHeight() * 1.0f;
            float newheight = (getWidth() * 1.0f / ratio);
            float newWidth = getWidth();
            RectF localgapRect = new RectF();
            localgapRect.top = (getHeight() - newheight) / 2;
            localgapRect.bottom = (getHeight() - newheight) / 2;

            if (newheight > getHeight() * 1.0f) {
                newheight = getHeight();
                newWidth = getHeight() * 1.0f * ratio;
                localgapRect.left = (getWidth() - newWidth) / 2;
                localgapRect.right = (getWidth() - newWidth) / 2;

                localgapRect.top = 0;
                localgapRect.bottom = 0;
                Log.e("View", getHeight() + " height : newHeight" + newheight);

            }
            Rect dest = new Rect((int) (localgapRect.left), (int) (localgapRect.top), (int) (localgapRect.left + newWidth), (int) (localgapRect.top + newheight));
            canvas.drawBitmap(mBorderBitmap, null, dest, null);
        }
        if (mbitmap != null) {
            float ratio = mbitmap.getWidth() * 1.0f
                    / mbitmap.getHeight() * 1.0f;
            float newheight = (getWidth() * 1.0f / ratio);
            float newWidth = getWidth();
            gapRect.top = (getHeight() - newheight) / 2;
            gapRect.bottom = (getHeight() - newheight) / 2;
            gapRect.left = 0;
            gapRect.right = 0;

            if (newheight > getHeight() * 1.0f) {
                newheight = getHeight();
                newWidth = getHeight() * 1.0f * ratio;
                gapRect.left = (getWidth() - newWidth) / 2;
                gapRect.right = (getWidth() - newWidth) / 2;

                gapRect.top = 0;
                gapRect.bottom = 0;
                Log.e("View", getHeight() + " height : newHeight" + newheight);

            }
            Rect dest = new Rect((int) (gapRect.left), (int) (gapRect.top), (int) (gapRect.left + newWidth), (int) (gapRect.top + newheight));
            canvas.drawBitmap(mbitmap, null, dest, null);

            // Draw each of the image objects
            final int n = mImages.size();
            for (int i = 0; i < n; i++) {
                if (mImages.get(i) instanceof Image) {
                    mImages.get(i).draw(canvas);
                }
            }
        }
        // The touch overlay is drawn last so that it appears above the border, the photo and the
        // images.
        if (mShowDebugInfo) printOnScreen(canvas);
    }

    public void trackballClicked() {
        mUIMode = (mUIMode + 1) % (UI_MODE_ANISOTROPIC_SCALE + 1);
        invalidate();
    }

    /**
     * Print a list of all the touch points currently in use
     *
     * @param canvas The canvas to draw on
     */
    private void printOnScreen(Canvas canvas) {
        if (currTouchPoint.isDown()) {
            mPaint.setColor(0xFF00FF00); // ARGB
            mPaint.setStrokeWidth(1);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAntiAlias(true);
            float[] pointXs = currTouchPoint.getXs();
            float[] pointYs = currTouchPoint.getYs();
            float[] pointPressures = currTouchPoint.getPressures();
            int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2);
            for (int i = 0; i < numPoints; i++) {
                canvas.drawCircle(pointXs[i], pointYs[i], (pointPressures[i] * 20) * 2, mPaint);
            }
            if (numPoints == 2) mPaint.setStrokeWidth(2);
            if (numPoints == 2)
                canvas.drawLine(pointXs[0], pointYs[0], pointXs[1], pointYs[1], mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling goes to CustomTouch, which calls back into the CommonListener methods
        // below.
        return multiTouchController.onTouchEvent(event);
    }

    public void setOnButtonClickListener(ClickListener l) {
        mCLickListener = l;
    }


    @Override
    public Image getDraggableObjectAtPoint(CustomTouch.PointInfo touchPoint) {
        float x = touchPoint.getX();
        float y = touchPoint.getY();
        final int n = mImages.size();
        for (int i = n - 1; i >= 0; i--) {
            Image im = mImages.get(i);
            if (im.containsPoint(x, y))
                return (im.isFixed() ? null : im); // fixed images can't be dragged
        }
        return null;
    }

    @Override
    public void selectObject(Image img, CustomTouch.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        if (img != null) {
            mImages.remove(img);
            mImages.add(img); // move to end (top of Z-order)
        }
        invalidate();
    }

    @Override
    public void onDoubleTap(Object img, CustomTouch.PointInfo touchPoint) {
        // setOnTapListener must have been called before an image can be double tapped, because
        // mListener is used without a null check.
        if (img != null)
            mListener.onDoubleTapListener(img, touchPoint);

    }

    @Override
    public void getPositionAndScale(Image img,
                                    Image.PositionAndScale objPosAndScaleOut) {
        objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
                (img.getScaleX() + img.getScaleY()) / 2,
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(),
                img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
                img.getAngle());
    }

    @Override
    public boolean setPositionAndScale(Image img,
                                       Image.PositionAndScale newImgPosAndScale, CustomTouch.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        boolean ok = img.setPos(newImgPosAndScale);
        if (ok) {
            invalidate();
        }
        return ok;
    }

    public Bitmap getBitmap() {
        return mbitmap;
    }

    public int setBitmap(Bitmap bitmap) {
        mbitmap = bitmap;
        invalidate();
        return 0;
    }

    public static interface TapListener {
        public void onDoubleTapListener(Object obj, CustomTouch.PointInfo touchPoint);
    }

    /**
     * Maps a bitmap-pixel position to view coordinates: multiply by the drawn size over the bitmap
     * size, then add the gap. For a 1080x1920 size and a 540x540 bitmap, gapRect.top is 420 and
     * the scale is 2, so (100, 50) maps to (200, 520). Requires a bitmap and a gapRect computed
     * for the same size.
     */
    public PointF mapPoints(Point size, float left, float top) {
        PointF point = new PointF();
        Bitmap mapper = getBitmap();
        float actualWidth = size.x;
        float actualHeight = size.y;
        int mapperHeight = mapper.getHeight();
        int mapperWidth = mapper.getWidth();
        // Remove the padding from the ActualWidth and ActualHeight

        int margin_height = (int) (actualHeight - 2 * gapRect.top);
        int margin_width = (int) (actualWidth - 2 * gapRect.left);
        float margin_ratio = margin_height * 1.0f / mapperHeight * 1.0f;
        float margin_ratio_width = margin_width * 1.0f / mapperWidth * 1.0f;
        float xpos = left * margin_ratio_width + gapRect.left;
        float ypos = top * margin_ratio + gapRect.top;
        point.x = xpos;
        point.y = ypos;
        return point;
    }

    private Bitmap mBorderBitmap;

    public void setBorderBg(Bitmap bg) {
        mBorderBitmap = bg;
    }

    public Bitmap getBorderBg() {
        return mBorderBitmap;
    }

    public List<Image> getImages() {
        return mImages;
    }

    /**
     * synchronized only guards this method. Other accesses to mImages are not locked.
     */
    public synchronized void clearImages() {
        mImages.clear();
    }
}
