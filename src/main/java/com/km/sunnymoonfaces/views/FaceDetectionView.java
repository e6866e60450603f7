package com.km.sunnymoonfaces.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.sunnymoonfaces.CustomTouch;
import com.km.sunnymoonfaces.Image;
import com.km.sunnymoonfaces.R;

import java.util.ArrayList;

/**
 * View that draws a photo with eye and mouth detector markers on top of it,
 * together with images that can be moved, scaled and rotated by touch.
 * The detector markers can be dragged to new positions.
 */
public class FaceDetectionView extends View implements CustomTouch.CommonListener {

    /** Private constant for specifying rotation mode */
    private static final int UI_MODE_ROTATE = 1;

    /** Private constant for specifying anisotropic scaling mode */
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

    /** List of image objects currently on screen */
    private ArrayList<Image> mImages = new ArrayList<Image>();


    /** Handles selecting, moving, scaling and rotating an image by one or two
     * touch points. */
    private CustomTouch multiTouchController = new CustomTouch(this);

    /** Point to keep track of current touch point(s) */
    private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();

    /** flag to show all the touch points on the screen (useful when using a
     * large monitor connected to the Android device) */
    private boolean mShowDebugInfo = true;

    /** The listener to notify about cut actions. */
    private ActionListener mListener;

    /** The current "mode" that the UI is in; determines whether trackball
     * motion results in rotation, anisotropic scaling, or both. */
    private int mUIMode = UI_MODE_ROTATE;

    /** A drawing paint that is used repeatedly to draw objects on the screen. */
    private Paint mPaint = new Paint();

    private Drawable mEyeDetector;

    private Drawable mMouthDetector;

    private float mX, mY;

    /** Margins around the bitmap as it is drawn inside the view */
    public RectF gapRect = new RectF();

    private Context context;
public interface ActionListener {
    void onCutActionListener(RectF cutRect, Path mPath,ArrayList<PointF> points);
}

    private static final float TOUCH_TOLERANCE = 4;

    private float mLastX;
    private float mLastY;

    public static final int GROW_NONE        = 1;
    public static final int GROW_LEFT_EDGE   = (1 << 1);
    public static final int GROW_RIGHT_EDGE  = (1 << 2);
    public static final int GROW_TOP_EDGE    = (1 << 3);
    public static final int GROW_BOTTOM_EDGE = (1 << 4);
    public static final int MOVE             = (1 << 5);

    private int mMotionEdge;
    private RectF bounds = new RectF();
    private float mInitialAspectRatio;
    private boolean mMaintainAspectRatio;

    public enum ModifyMode {
        None,
        Move,
        Grow,
    }

    private Object mode;
    private Bitmap mbitmap;
    private boolean iscut;
    private Path mPath;
    private ArrayList<PointF> mPoints = new ArrayList<PointF>();
    private Paint mDrawPaint = new Paint();

    /**
     * Cycles to the next UI mode.
     */
    public void trackballClicked() {
        // Cycles 1 -> 2 -> 0 -> 1. Mode 0 means isotropic scaling with no rotation. Value 3 (both
        // bits set) is never reached this way.
        mUIMode = (mUIMode + 1) % (UI_MODE_ANISOTROPIC_SCALE + 1);
        invalidate();
    }

    // Constructor
    public FaceDetectionView(Context context) {
        this(context, null);
        this.context = context;
        init();
    }

    // Constructor
    public FaceDetectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }

    // Constructor
    public FaceDetectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    // Initialization code common to all constructors
    void init() {
        Resources res = context.getResources();
        mEyeDetector = res.getDrawable(R.drawable.eye_detection);
        mMouthDetector = res.getDrawable(R.drawable.mouth_detection);

        mInitialAspectRatio = 1;
        mMaintainAspectRatio = false;
        // This is a static flag on CustomTouch, so setting it here affects every view that uses
        // CustomTouch, not only this one.
        CustomTouch.notRequired = false;
        mPath = new Path();

        float density = getResources().getDisplayMetrics().density;
        // The dashed outline is 3 dp wide, which is 6 px on a density-2 screen.
        mDrawPaint.setStrokeWidth(3f * density);
        mDrawPaint.setColor(Color.WHITE);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        // The dash pattern is 10 px drawn, then 5 px gap, starting at phase 0.
        mDrawPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
    }

    /**
     * Record an image object.
     * @param img An Image object that should be recorded, and displayed on the screen.
     */
    public void init(Image img) {
        mImages.add(img);
    }

    /**
     * Loads the most recently added image.
     * @param context Context whose resources are used for loading.
     */
    public void loadImages(Context context, Rect rect) {
        Resources res = context.getResources();
        // At least one image must have been added with init(Image) before this is called; with an
        // empty list, get(-1) throws.
        final int n = mImages.size();
        if (rect == null) {
            mImages.get(n - 1).load(res);
        } else {
            mImages.get(n - 1).load(res, rect);
        }
    }

    /**
     * Set the listener to notify about cut actions.
     * @param listener The listener to notify
     */
    public void setOnActionListener(ActionListener listener) {
        mListener = listener;
    }

    /**
     * Iterate through the images, unloading each of them in turn.
     */
    public void unloadImages() {
        final int n = mImages.size();
        for (int i=0; i<n; i++) {
            mImages.get(i).unload();
        }
    }

    public void unloadImage()
    {
        final int n = mImages.size();
        // Removing from the end keeps the remaining indices valid and leaves the list empty.
        // Images are dropped without unload().
        for (int i=n-1; i>=0; i--) {
            mImages.remove(i);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mbitmap != null) {
            // The bitmap is first fitted to the view width. A 400x200 bitmap gives ratio 2.0, so
            // in a 1080-wide view it is drawn 540 high, with the leftover height split equally
            // above and below.
            float ratio = mbitmap.getWidth() * 1.0f / mbitmap.getHeight() * 1.0f;
            float newheight = (getWidth() * 1.0f / ratio);
            float newWidth = getWidth();
            gapRect.top = (getHeight() - newheight) / 2;
            gapRect.bottom = (getHeight() - newheight) / 2;
            gapRect.left = 0;
            gapRect.right = 0;

            // If the bitmap would be taller than the view, it is fitted to the height instead. For
            // a 1080x1200 view and a 1000x2000 bitmap, ratio is 0.5, so newheight 2160 > 1200
            // becomes 1200, newWidth is 600, and the side gaps are 240 each.
            if (newheight > getHeight()*1.0f) {
                newheight = getHeight();
                newWidth = getHeight() * 1.0f * ratio;
                gapRect.left = (getWidth() - newWidth) / 2;
                gapRect.right = (getWidth() - newWidth) / 2;

                gapRect.top = 0;
                gapRect.bottom = 0;
                Log.e("View", getHeight() + " height : newHeight" + newheight);

            }
            Rect dest = new Rect(
                    (int) (gapRect.left),
                    (int) (gapRect.top),
                    (int) (gapRect.left + newWidth),
                    (int) (gapRect.top + newheight));

            canvas.drawBitmap(mbitmap, null, dest, null);

        mPaint.setColor(Color.BLUE);
        // The list needs at least three rects. Indices 0 and 1 are drawn as eye markers and index
        // 2 as the mouth marker. Each rect is shrunk by 20% of its height at top and bottom, so a
        // 100-high rect is drawn 60 high.
        if (mListDrawRect != null) {
                RectF rect1=new RectF(mListDrawRect.get(0).left, mListDrawRect.get(0).top, mListDrawRect.get(0).right, mListDrawRect.get(0).bottom);
                rect1.inset(0,rect1.height() * 0.2f);
                mEyeDetector.setBounds((int)rect1.left, (int)rect1.top, (int)rect1.right, (int)rect1.bottom);
                mEyeDetector.draw(canvas);
                RectF rect2=new RectF(mListDrawRect.get(1).left, mListDrawRect.get(1).top, mListDrawRect.get(1).right, mListDrawRect.get(1).bottom);
                rect2.inset(0,rect2.height() * 0.2f);
                mEyeDetector.setBounds((int)rect2.left, (int)rect2.top, (int)rect2.right, (int)rect2.bottom);
                mEyeDetector.draw(canvas);
                RectF rect3=new RectF(mListDrawRect.get(2).left, mListDrawRect.get(2).top, mListDrawRect.get(2).right, mListDrawRect.get(2).bottom);
                rect3.inset(0,rect3.height() * 0.2f);
                mMouthDetector.setBounds((int)rect3.left, (int)rect3.top, (int)rect3.right, (int)rect3.bottom);
                mMouthDetector.draw(canvas);
        }
    }
            // Draw each of the image objects
        final int n = mImages.size();
        for (int i=0; i<n; i++) {
            mImages.get(i).draw(canvas);
        }

        // The touch overlay is drawn last so that it appears above the photo, the markers and the
        // images.
        if (mShowDebugInfo) printOnScreen(canvas);
    }

    PointF last = new PointF();
    PointF start = new PointF();

    /**
     * Print a list of all the touch points currently in use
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

            for (int i=0; i<numPoints; i++) {
                // The circle radius is pressure * 40, so a pressure of 0.5 gives a 20 px radius.
                canvas.drawCircle(pointXs[i], pointYs[i], (pointPressures[i] * 20) * 2, mPaint);
            }
            if (numPoints == 2) mPaint.setStrokeWidth(2);
            if (numPoints == 2) canvas.drawLine(pointXs[0], pointYs[0], pointXs[1], pointYs[1], mPaint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
            int edge = GROW_NONE;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // mListDrawRect must be set before the first touch. getHit only returns GROW_NONE
                // or MOVE, so the first rect containing the touch becomes the drag target.
                for (RectF bounds : mListDrawRect) {
                    edge = getHit(event.getX(), event.getY(), bounds);
                    if (edge != GROW_NONE && edge == MOVE) {
                        this.bounds = bounds;
                        break;
                    }
                }
                if (edge != GROW_NONE) {
                    mMotionEdge = edge;
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mode = (edge == MOVE ? ModifyMode.Move : ModifyMode.Grow);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode != ModifyMode.None) {
                    // The delta is measured from the previous event rather than from the press, so
                    // each move shifts the rect by one step.
                    handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = ModifyMode.None;
                break;
        }
        // Added images are selected, moved, scaled and rotated by CustomTouch.
        multiTouchController.onTouchEvent(event);

        invalidate();
        return true;
    }

    /**
     * A negative inset grows both sides, so dx = 10 widens the rect by 20. Any side below 25 px is
     * widened back around its centre: a width of 10 is inset by -7.5 on each side, giving 25.
     */
    void growBy(float dx, float dy) {
        if (mMaintainAspectRatio) {
            if (dx != 0) {
                dy = dx / mInitialAspectRatio;
            } else if (dy != 0) {
                dx = dy * mInitialAspectRatio;
            }
        }

        // Don't let the bounds shrink below the minimum size.
        final float width = 25F;
        float height = 25F;
        final RectF r = bounds;
        r.inset(-dx, -dy);

        if (r.width() < width) {
            r.inset(-(width - r.width()) / 2F, 0F);
        }

        if (mMaintainAspectRatio) {
            height = 25F / mInitialAspectRatio;
        }

        if (r.height() < height) {
            r.inset(0F, -(height - r.height()) / 2F);
        }

        invalidate();
    }

    @Override
    public Image getDraggableObjectAtPoint(CustomTouch.PointInfo touchPoint) {
        float x = touchPoint.getX();
        float y = touchPoint.getY();
        final int n = mImages.size();
        // Searching from the end finds the topmost image first, because onDraw paints the list
        // front to back.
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
            // The selected image moves to the end of the list so that it is drawn last, on top of
            // the others.
            mImages.add(img); // move to end (top of Z-order)
        }
        invalidate();
    }

    @Override
    public void getPositionAndScale(Image img,
                                    Image.PositionAndScale objPosAndScaleOut) {
        // The flags follow the mode bits. Mode 1 gives isotropic scale with rotation, mode 2 gives
        // anisotropic scale without rotation, and mode 0 gives isotropic scale only.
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
        // Returns 0 for a landscape bitmap and 1 for a portrait or square one. The bitmap is
        // stored in either case.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            mbitmap = bitmap;
            return 0;
        } else {
            mbitmap = bitmap;
            return 1;
        }
    }

    public ArrayList<Image> getImages() {
        return mImages;
    }

    @Override
    public void onDoubleTap(Object img, CustomTouch.PointInfo touchPoint) {
        //Do Nothing
    }


    public void delete(Object currentObject) {
        mImages.remove(currentObject);
        invalidate();
    }
    private Bitmap getBitmap(int resourceID, boolean isScale) {
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // When inScaled is true, the decoder scales the resource to the screen density; when
            // false, it keeps the pixel size as stored.
            if (isScale)
                options.inScaled = true;
            else
                options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(this.getResources(), resourceID, options);


        }

        catch(Exception e)
        {
            Log.v("ERROR",e.toString());
        }

        return bitmap;
    }
    public void setMode(boolean b) {
        iscut = b;
    }

    public boolean isCutMode()
    {
        return iscut ;
    }

    /**
     * The result is only ever MOVE (the truncated point lies inside bounds) or GROW_NONE. The
     * tolerance checks do not change it.
     */
    public int getHit(float x, float y, RectF bounds) {
        final RectF r = bounds;
        // mTolerance : how far outside the bounds a touch still counts as
        // near the bounds.
        final int mTolerance = 20;
        int retval = GROW_NONE;

        if (y >= r.top - mTolerance && y < r.bottom + mTolerance) {
        }
        if (x >= r.left - mTolerance && x < r.right + mTolerance) {
        }
        if (r.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }
    /**
     * Handles motion (dx, dy) in screen space. The "edge" parameter specifies
     * which edges the user has grabbed.
     */
    public void handleMotion(int edge, float dx, float dy) {
        final RectF bounds = this.bounds;
        if (edge == GROW_NONE) {
        } else if (edge == MOVE) {
            moveBy(dx, dy);
        }
    }

    /**
     * Moves the bounds by the given amount in dx and dy.
     */
    void moveBy(float dx, float dy) {
        // bounds is the same RectF object held in mListDrawRect, so offsetting it moves the marker
        // that onDraw draws.
        final RectF invalRect = new RectF(bounds);
        bounds.offset(dx, dy);
        invalRect.union(bounds);
        invalRect.inset(-10F, -10F);
    }

    public ArrayList<RectF> getmListDrawRect() {
        return mListDrawRect;
    }

    /**
     * The caller's list is stored as-is, not copied. Dragging changes its RectF objects in place.
     */
    private ArrayList<RectF> mListDrawRect;

    public void setmListDrawRect(ArrayList<RectF> mListDrawRect) {
        this.mListDrawRect = mListDrawRect;
    }

}
