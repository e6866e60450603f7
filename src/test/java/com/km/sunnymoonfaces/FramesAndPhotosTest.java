/*
 * Checks two things with Robolectric. For every sun and moon frame, the place the face is put lies
 * on the disc and not on the sky. A photo whose orientation is missing or cannot be read comes
 * back from ExifUtil as the very same bitmap.
 */
package com.km.sunnymoonfaces;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FramesAndPhotosTest {

    @Test
    public void eachFramesPlaceForTheFaceLiesWithinItsSunOrMoon() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int[] frames = {R.drawable.moon1, R.drawable.moon2, R.drawable.moon3, R.drawable.moon4,
                R.drawable.sun1, R.drawable.sun2, R.drawable.sun3, R.drawable.sun4};
        for (int frame : frames) {
            Bitmap bitmap = BitmapFactory.decodeResource(res, frame);
            float[] place = Constant.getArrayForLayout(frame);
            // The top-left corner is taken as the sky colour that the disc must differ from.
            int sky = bitmap.getPixel(0, 0);
            // the centre and the four edges' middles of the place are all on the disc
            assertNotEquals(sky, bitmap.getPixel((int) place[0], (int) place[1]));
            // place[2] is the width, so this is the left edge's middle; for moon1 that is x = 150
            // - 66 = 84 at y = 200.
            assertNotEquals(sky, bitmap.getPixel((int) (place[0] - place[2] / 2), (int) place[1]));
            assertNotEquals(sky, bitmap.getPixel((int) (place[0] + place[2] / 2), (int) place[1]));
            assertNotEquals(sky, bitmap.getPixel((int) place[0], (int) (place[1] - place[3] / 2)));
            assertNotEquals(sky, bitmap.getPixel((int) place[0], (int) (place[1] + place[3] / 2)));
        }
    }

    @Test
    public void aPhotoWithoutOrientationOrUnreadableStaysAsItIs() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File plain = File.createTempFile("plain", ".png");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A PNG written by Bitmap carries no orientation tag, so the default case hands the input
        // back.
        assertSame(bitmap, ExifUtil.rotateBitmap(plain.getAbsolutePath(), bitmap));
        // A missing file makes ExifInterface throw IOException, and rotateBitmap then returns its
        // input.
        assertSame(bitmap, ExifUtil.rotateBitmap(new File(plain.getParentFile(), "missing.jpg").getAbsolutePath(), bitmap));
    }
}
