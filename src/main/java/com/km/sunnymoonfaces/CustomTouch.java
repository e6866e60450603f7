/*
 * Drives one gesture at a time for a CommonListener. A first finger down asks the listener for the
 * image under it. The image's position and scale are then snapshotted, together with the fingers'
 * midpoint, span and angle. Each move builds a new position from that snapshot plus how far the
 * fingers have changed, and hands it back through setPositionAndScale. Whenever a finger lands or
 * lifts the snapshot is retaken, so the change is always measured from the fingers now down. The
 * point, start and moved objects are reused on every event, and notRequired is static, so it
 * switches touches off for every instance at once.
 */
package com.km.sunnymoonfaces;

import android.view.MotionEvent;

/**
 * Turns touches on a view into moves of its images: one finger drags an image, two fingers scale
 * it by the change in their distance and turn it by the change in their angle, and a second tap
 * soon after the first on the same place is a double tap. The view answers through CommonListener.
 */
public class CustomTouch {

    /** While true, touches are left alone. */
    public static boolean notRequired;

    /**
     * Two downs make a double tap when the second comes less than 300 ms after the first and less
     * than 30 pixels from it.
     */
    private static final long DOUBLE_TAP_TIME = 300;
    private static final float DOUBLE_TAP_SLOP = 30;
    /** Finger distances below this many pixels are too close to scale or turn by. */
    private static final float MIN_SPAN = 10;

    private final CommonListener mListener;
    /**
     * Overwritten on every event and passed to the listener as the same object, so a listener that
     * keeps it past the call has to copy it, as PointInfo.set does.
     */
    private final PointInfo mPoint = new PointInfo();
    private final Image.PositionAndScale mStart = new Image.PositionAndScale();
    private final Image.PositionAndScale mMoved = new Image.PositionAndScale();
    private Image mImage;
    /**
     * The finger count at the last anchor; scaling and turning happen only when both this and the
     * present count are at least two.
     */
    private int mStartPoints;
    private float mStartX, mStartY, mStartSpanX, mStartSpanY, mStartDistance, mStartAngle;
    /**
     * Set one DOUBLE_TAP_TIME in the past, so the very first down cannot pass the time test for
     * event times of zero or more.
     */
    private long mLastTapTime = -DOUBLE_TAP_TIME;
    private float mLastTapX, mLastTapY;

    public CustomTouch(CommonListener listener) {
        mListener = listener;
    }

    /**
     * Answers true for every event it handles, so the view keeps getting the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (notRequired) {
            return false;
        }
        // Read before the switch so that on ACTION_POINTER_UP the lifting finger is already left
        // out, and anchor sees only the fingers that stay down.
        mPoint.read(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // May be null when no image is under the finger; selectObject is still told, and
                // anchor and move then do nothing.
                mImage = mListener.getDraggableObjectAtPoint(mPoint);
                mListener.selectObject(mImage, mPoint);
                // Compared against the previous down's time and place, which is why they are only
                // overwritten after this test.
                if (event.getEventTime() - mLastTapTime < DOUBLE_TAP_TIME
                        && Math.hypot(mPoint.getX() - mLastTapX, mPoint.getY() - mLastTapY) < DOUBLE_TAP_SLOP) {
                    mListener.onDoubleTap(mImage, mPoint);
                }
                mLastTapTime = event.getEventTime();
                mLastTapX = mPoint.getX();
                mLastTapY = mPoint.getY();
                anchor();
                break;
            // Re-anchoring when the finger count changes stops a jump: the midpoint moves from one
            // finger to halfway between two, which would otherwise shift the image by half the
            // fingers' distance.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                anchor();
                break;
            case MotionEvent.ACTION_MOVE:
                move();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the image makes any later move a no-op until the next down.
                mImage = null;
                mListener.selectObject(null, mPoint);
                break;
        }
        return true;
    }

    /** Starts a gesture from the image's present place and the fingers now down. */
    private void anchor() {
        if (mImage == null) {
            return;
        }
        mListener.getPositionAndScale(mImage, mStart);
        mStartPoints = mPoint.num;
        mStartX = mPoint.midX();
        mStartY = mPoint.midY();
        // With one finger the span and angle fields keep stale values, but move reads them only
        // when mStartPoints is at least two.
        if (mStartPoints >= 2) {
            mStartSpanX = Math.abs(mPoint.xs[1] - mPoint.xs[0]);
            mStartSpanY = Math.abs(mPoint.ys[1] - mPoint.ys[0]);
            mStartDistance = (float) Math.hypot(mStartSpanX, mStartSpanY);
            mStartAngle = mPoint.angle();
        }
    }

    private void move() {
        if (mImage == null) {
            return;
        }
        // Every value starts from the snapshot and changes only where its flag allows and the
        // fingers allow.
        float scale = mStart.scale, scaleX = mStart.scaleX, scaleY = mStart.scaleY, angle = mStart.angle;
        if (mStartPoints >= 2 && mPoint.num >= 2) {
            float spanX = Math.abs(mPoint.xs[1] - mPoint.xs[0]);
            float spanY = Math.abs(mPoint.ys[1] - mPoint.ys[0]);
            // Scales by the ratio of finger distances: a start distance of 100 that becomes 150,
            // with a start scale of 1.2, gives 1.8. MIN_SPAN keeps the division away from nearly
            // zero.
            if (mStart.updateScale && mStartDistance > MIN_SPAN) {
                scale = mStart.scale * (float) Math.hypot(spanX, spanY) / mStartDistance;
            }
            // Each axis is scaled by its own span, so a horizontal span going from 50 to 100
            // doubles scaleX and leaves scaleY to its own ratio.
            if (mStart.updateScaleXY) {
                if (mStartSpanX > MIN_SPAN) {
                    scaleX = mStart.scaleX * spanX / mStartSpanX;
                }
                if (mStartSpanY > MIN_SPAN) {
                    scaleY = mStart.scaleY * spanY / mStartSpanY;
                }
            }
            if (mStart.updateAngle && mStartDistance > MIN_SPAN) {
                // The angle jumps by a full turn when the line between the fingers passes straight
                // left, and an image turned by a full turn more draws the same.
                angle = mStart.angle + mPoint.angle() - mStartAngle;
            }
        }
        // The centre follows the shift of the midpoint, so a two-finger pinch also pans by how far
        // the midpoint moves.
        mMoved.set(mStart.centerX + mPoint.midX() - mStartX, mStart.centerY + mPoint.midY() - mStartY,
                mStart.updateScale, scale, mStart.updateScaleXY, scaleX, scaleY, mStart.updateAngle, angle);
        // The answer is not used: each move is computed afresh from mStart, so a refused move
        // leaves nothing to undo.
        mListener.setPositionAndScale(mImage, mMoved, mPoint);
    }

    /** The fingers on the screen during one touch event. */
    public static class PointInfo {
        private static final int MAX_POINTS = 10;
        private final float[] xs = new float[MAX_POINTS];
        private final float[] ys = new float[MAX_POINTS];
        private final float[] pressures = new float[MAX_POINTS];
        private int num;
        private boolean down;

        /** Reads the fingers of event, leaving out one that is being lifted. */
        void read(MotionEvent event) {
            int action = event.getActionMasked();
            // The index of the finger being lifted, or -1. The fingers that remain are packed from
            // slot 0, so if the middle one of three is lifted, the third becomes slot 1.
            int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            num = 0;
            for (int i = 0; i < event.getPointerCount() && num < MAX_POINTS; i++) {
                if (i != lifted) {
                    xs[num] = event.getX(i);
                    ys[num] = event.getY(i);
                    pressures[num] = event.getPressure(i);
                    num++;
                }
            }
            down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        }

        public void set(PointInfo other) {
            // Copies all ten slots, not just the first num, so stale slots travel along too.
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
            num = other.num;
            down = other.down;
        }

        float midX() {
            // With two or more fingers this is the midpoint of only the first two.
            return num >= 2 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        float midY() {
            return num >= 2 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        /** The angle, in radians, of the line from the first finger to the second. */
        float angle() {
            // Reads slot 1, so it means something only with at least two fingers; both callers
            // check that first.
            return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
        }

        public boolean isDown() {
            return down;
        }

        public float getX() {
            return xs[0];
        }

        public float getY() {
            return ys[0];
        }

        /**
         * Returns the internal array itself, and only the first getNumTouchPoints entries belong
         * to this event.
         */
        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        public int getNumTouchPoints() {
            return num;
        }
    }

    /** The view whose images the touches move. */
    public interface CommonListener {
        Image getDraggableObjectAtPoint(PointInfo touchPoint);

        void selectObject(Image img, PointInfo touchPoint);

        void getPositionAndScale(Image img, Image.PositionAndScale objPosAndScaleOut);

        boolean setPositionAndScale(Image img, Image.PositionAndScale newImgPosAndScale, PointInfo touchPoint);

        /**
         * img may be null when the double tap lands where no image is.
         */
        void onDoubleTap(Object img, PointInfo touchPoint);
    }
}
