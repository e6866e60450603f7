/*
 * Robolectric tests of the face-on-frame screen and its StickerView. setUp writes a 128 × 144
 * skin-coloured PNG named "face" into the temp folder. It then starts StickerActivity with that
 * path under "inputpath" and two rectangles under "array", and each test works on the single Image
 * the view then holds. The checks cover where the face lands in a frame and after a frame change,
 * the gap recomputed between frames of different shapes, one- and two-finger gestures, and the
 * saved collage. The static touch helper also drives the gallery's zoom test.
 */
package com.km.sunnymoonfaces.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.km.sunnymoonfaces.Constant;
import com.km.sunnymoonfaces.Image;
import com.km.sunnymoonfaces.R;
import com.km.sunnymoonfaces.views.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StickerActivityTest {

    private StickerActivity activity;
    private StickerView view;

    @Before
    public void setUp() throws Exception {
        // a face cut out as FaceDetectionActivity saves it
        new File(Constant.TEMP).mkdirs();
        Bitmap face = Bitmap.createBitmap(128, 144, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(230, 180, 150));
        File file = new File(Constant.TEMP, "face");
        try (FileOutputStream out = new FileOutputStream(file)) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Rect> erase = new ArrayList<>();
        // The rectangles are in the face bitmap's own pixels: a full-width band over rows 32 to
        // 64, and a block over columns 32 to 96 reaching the bottom edge at 144.
        erase.add(new Rect(0, 32, 128, 64));
        erase.add(new Rect(32, 80, 96, 144));
        Intent intent = new Intent().putExtra("inputpath", file.getAbsolutePath()).putExtra("array", erase);
        activity = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.sticker);
    }

    private Image face() {
        assertEquals(1, view.getImages().size());
        return view.getImages().get(0);
    }

    private static void assertBounds(float left, float top, float right, float bottom, Image image) {
        assertEquals(left, image.getMinX(), 1);
        assertEquals(top, image.getMinY(), 1);
        assertEquals(right, image.getMaxX(), 1);
        assertEquals(bottom, image.getMaxY(), 1);
    }

    /** Dispatches a touch event of one or two fingers at x0, y0 and x1, y1 to view. */
    static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        // Pointer ids equal their index, so the first pair is pointer 0. Callers put the pointer
        // index into action themselves.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void theFaceSitsInTheFrameAndMovesWithIt() {
        // moon1's place (84, 126, 216, 274) in its 300 x 400 bitmap, drawn 320 x 426 below a 21.7 px gap
        assertBounds(89.6f, 155.9f, 230.4f, 313.5f, face());
        // The 300 × 400 frame is drawn at 320 / 300 ≈ 1.067 to 320 × 426.7, leaving 21.7 px above
        // it. So x 84 gives 89.6, and y 126 gives 134.4 + 21.7 ≈ 156.
        Bitmap moon = view.getBitmap();

        activity.findViewById(1005).performClick();
        // Only a different bitmap object is required. The same scale and gap then map sun2's x 90
        // to 96 and y 112.5 to 120 + 21.7 ≈ 141.7.
        assertNotSame(moon, view.getBitmap());
        // sun2's place (90, 112.5, 210, 247.5)
        assertBounds(96, 141.5f, 224, 285.3f, face());
    }

    @Test
    public void aWideFrameAfterATallOneIsMappedAndDrawnWithoutSideGaps() {
        Bitmap frame = view.getBitmap();
        Bitmap tall = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        Point size = new Point(view.getWidth(), view.getHeight());
        // The tall bitmap is narrower in proportion than the view, so its gap falls at the sides;
        // the frame set after it must not keep that gap.
        view.setBitmap(tall);
        view.calculateGapRect(size);
        view.setBitmap(frame);
        view.calculateGapRect(size);
        // The view's left edge maps to x 0 only when the frame fills the full width.
        assertEquals(0, view.mapPoints(size, 0, 0).x, 0.01);

        Canvas canvas = new Canvas(Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888));
        view.setBitmap(tall);
        // draw works out gapRect too, so the same switch is checked again through the drawing
        // path.
        view.draw(canvas);
        view.setBitmap(frame);
        view.draw(canvas);
        assertEquals(0, view.gapRect.left, 0.01);
        assertEquals(0, view.gapRect.right, 0.01);
    }

    @Test
    public void dragPinchAndTurnMoveScaleAndRotateTheFace() {
        Image face = face();
        float x = face.getCenterX();
        float y = face.getCenterY();
        float scaleX = face.getScaleX();
        float scaleY = face.getScaleY();
        // With one finger on the face's centre, the face moves by exactly the finger's offset of
        // 20, 10.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 20, y + 10);
        touch(view, MotionEvent.ACTION_UP, x + 20, y + 10);
        assertEquals(x + 20, face.getCenterX(), 0.01);
        assertEquals(y + 10, face.getCenterY(), 0.01);

        // two fingers 40 px apart side by side end 80 px apart one above the other
        x += 20;
        y += 10;
        touch(view, MotionEvent.ACTION_DOWN, x - 20, y);
        // The fingers sit 20 px either side of the centre and move to 40 px above and below it,
        // keeping their midpoint. Their spacing goes from 40 to 80, so the scale doubles, and
        // their line turns from horizontal to vertical, which is π/2.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
        assertEquals(2 * scaleX, face.getScaleX(), 0.01);
        assertEquals(2 * scaleY, face.getScaleY(), 0.01);
        assertEquals(Math.PI / 2, face.getAngle(), 0.01);
        assertEquals(x, face.getCenterX(), 0.01);

        // the finger left down drags on from where the face is
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 40, x, y + 40);
        // The remaining pointer 0 moves 10 px right, and the face follows by those 10 px without
        // jumping to the finger.
        touch(view, MotionEvent.ACTION_MOVE, x + 10, y - 40);
        assertEquals(x + 10, face.getCenterX(), 0.01);
        assertEquals(2 * scaleX, face.getScaleX(), 0.01);

        // pinching to a few pixels would leave nothing to touch: the face keeps its size
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 10, y - 40, x + 10, y + 40);
        // Spacing from 80 to 2 px would scale by 2 / 80 = 1/40; instead the face keeps twice its
        // starting scale.
        touch(view, MotionEvent.ACTION_MOVE, x + 10, y - 1, x + 10, y + 1);
        assertEquals(2 * scaleX, face.getScaleX(), 0.01);
    }

    @Test
    public void doneSavesTheCollageToTheGallery() {
        // Registers PathMediaStore under the MediaStore authority, so the save's insert lands in
        // its static inserted field.
        Robolectric.setupContentProvider(PathMediaStore.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.buttonDone).performClick();

        String path = PathMediaStore.inserted.getAsString("_data");
        assertEquals(new File(Constant.FRUITFACE), new File(path).getParentFile());
        assertEquals("image/jpeg", PathMediaStore.inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("File  Saved in Gallery " + new File(path).getName(), ShadowToast.getTextOfLatestToast());
        Bitmap collage = BitmapFactory.decodeFile(path);
        assertNotNull(collage);
        // The collage keeps the frame bitmap's own 300 px width, not the 320 px of the view.
        assertEquals(300, collage.getWidth());
        // the face's colour at the middle of moon1's place
        int pixel = collage.getPixel(150, 200);
        // Pixel 150, 200 is 66, 74 into moon1's 132 × 148 place, which is about 64, 72 in the 128
        // × 144 face, between the two rectangles from setUp. The tolerance of 8 allows for JPEG
        // loss, and blue is not checked.
        assertEquals(230, Color.red(pixel), 8);
        assertEquals(180, Color.green(pixel), 8);
    }
}
