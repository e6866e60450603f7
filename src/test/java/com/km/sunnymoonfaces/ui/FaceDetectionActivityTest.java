/*
 * Runs FaceDetectionActivity in Robolectric on a plain-coloured photo whose EXIF asks for a
 * quarter turn. It checks that the photo is shown upright and that a marker and an added image
 * each drag on their own. It checks that the view fills its width again after a tall bitmap, and
 * that Done cuts out a faded oval face into the temp folder and opens StickerActivity. AsyncTasks
 * run inline, and the main looper is idled before each check, so every result is ready when
 * asserted.
 */
package com.km.sunnymoonfaces.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.km.sunnymoonfaces.Constant;
import com.km.sunnymoonfaces.Image;
import com.km.sunnymoonfaces.R;
import com.km.sunnymoonfaces.views.FaceDetectionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionActivityTest {

    private File photo;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so their work is done before setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Done writes the face into this folder, so it has to exist first.
        new File(Constant.TEMP).mkdirs();
        // a landscape photo whose EXIF says it is to be turned a quarter clockwise
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 150, 120));
        photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Upright, the 640 x 480 photo is 480 x 640, so the 240 x 320 bitmap asserted below shows
        // the turn was applied, at half size.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    private FaceDetectionActivity start() {
        Intent intent = new Intent().putExtra("inputpath", photo.getAbsolutePath());
        FaceDetectionActivity activity = Robolectric.buildActivity(FaceDetectionActivity.class, intent).setup().get();
        // Runs work posted to the main thread during startup.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric has no screen to draw to: draw the window once, as the user sees it
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return activity;
    }

    @Test
    public void marksTheFaceOnTheUprightPhoto() {
        FaceDetectionActivity activity = start();
        FaceDetectionView view = activity.findViewById(R.id.sticker);

        assertEquals(240, view.getBitmap().getWidth());
        assertEquals(320, view.getBitmap().getHeight());
        // A plain-coloured photo has no face, yet three markers are still placed.
        assertEquals("Unable to detect face!", ShadowToast.getTextOfLatestToast());
        ArrayList<RectF> markers = view.getmListDrawRect();
        assertEquals(3, markers.size());
        assertEquals(new RectF(96, 109, 160, 173), markers.get(0));

        // Starts at the first marker's centre, (128, 141), and drags by (10, 20), which moves its
        // rect by the same amount.
        StickerActivityTest.touch(view, MotionEvent.ACTION_DOWN, 128, 141);
        StickerActivityTest.touch(view, MotionEvent.ACTION_MOVE, 138, 161);
        StickerActivityTest.touch(view, MotionEvent.ACTION_UP, 138, 161);
        assertEquals(new RectF(106, 129, 170, 193), markers.get(0));

        // an image added to the view, below the markers, is dragged on its own
        Image image = new Image(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), activity.getResources());
        // The 64 x 64 image is fitted to a 64 x 64 rect centred at (132, 382), at scale 1. The
        // drag by (20, 10) moves its centre to (152, 392) while the marker stays where it was.
        view.init(image);
        view.loadImages(activity, new Rect(100, 350, 164, 414));
        StickerActivityTest.touch(view, MotionEvent.ACTION_DOWN, 132, 382);
        StickerActivityTest.touch(view, MotionEvent.ACTION_MOVE, 152, 392);
        StickerActivityTest.touch(view, MotionEvent.ACTION_UP, 152, 392);
        assertEquals(152, image.getCenterX(), 0.01);
        assertEquals(392, image.getCenterY(), 0.01);
        assertEquals(new RectF(106, 129, 170, 193), markers.get(0));

        // Closing the notice hides the info panel.
        activity.findViewById(R.id.imageButtonActivityStickerCloseNotification).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutActivityStickerInfo).getVisibility());
    }

    @Test
    public void aWidePhotoAfterATallOneIsDrawnWithoutSideGaps() {
        FaceDetectionView view = start().findViewById(R.id.sticker);
        Bitmap photo = view.getBitmap();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // A 100 x 400 bitmap is too narrow for the view and leaves side gaps.
        view.setBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        assertTrue(view.gapRect.left > 0);

        // Putting the photo back has to clear the side gaps left by the tall bitmap.
        view.setBitmap(photo);
        view.draw(canvas);
        assertEquals(0, view.gapRect.left, 0.01);
        assertEquals(0, view.gapRect.right, 0.01);
    }

    @Test
    public void doneCutsTheFaceOutAndOpensTheCollage() {
        FaceDetectionActivity activity = start();
        activity.findViewById(R.id.imageButtonDone).performClick();

        // Done has to start StickerActivity and finish this activity, passing the face file's path
        // as inputpath.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        File face = new File(next.getStringExtra("inputpath"));
        assertEquals(new File(Constant.TEMP), face.getParentFile());
        Bitmap cut = BitmapFactory.decodeFile(face.getAbsolutePath());
        // the face box around the markers' eyes, 128 x 144 on the screen, in the photo's pixels
        assertEquals(96, cut.getWidth());
        assertEquals(108, cut.getHeight());
        // outside the oval nothing is left; within it the edge fades into the opaque middle
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)));
        // For a fade like BitmapEffectUtil's, pixel 3 of 96 lies about 0.93 of the way out. It
        // would keep about a quarter of its alpha, near 62.
        int edge = Color.alpha(cut.getPixel(3, cut.getHeight() / 2));
        assertTrue(edge > 0 && edge < 128);
        assertEquals(255, Color.alpha(cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2)));
        // The collage is also handed two rects under the key "array".
        ArrayList<Rect> erase = (ArrayList<Rect>) next.getSerializableExtra("array");
        assertEquals(2, erase.size());
    }
}
