/*
 * Robolectric tests of the picture gallery and the full-size picture screen, run against real
 * files on disk. setUp fills the picture folder with three copies of one 300 × 400 JPEG. Their
 * modification times do not follow their index, so the grid order can only pass if sorting uses
 * the times. openGallery reaches the grid through the main screen's button, while openPicture
 * starts the full-size screen directly with a "url" extra and then drains the main looper. The
 * tests check sorting, thumbnail loading, pinch zoom, sharing, deleting, and the empty and
 * undecodable cases.
 */
package com.km.sunnymoonfaces.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.km.sunnymoonfaces.Constant;
import com.km.sunnymoonfaces.R;
import com.km.sunnymoonfaces.views.ZoomableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private final File[] pictures = new File[3];

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask's background work at once on the calling thread, so the loading is
        // done by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new File(Constant.TEMP).mkdirs();
        // Clears files left by other tests, such as notes.txt below, so the grid counts only the
        // three pictures written here.
        for (File old : new File(Constant.FRUITFACE).listFiles()) {
            old.delete();
        }
        // One 300 × 400 bitmap serves all three files; the fit assertion in the zoom test depends
        // on this size.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        // saved second, first, third
        long[] times = {2000000, 1000000, 3000000};
        for (int i = 0; i < 3; i++) {
            pictures[i] = new File(Constant.FRUITFACE, i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(pictures[i])) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Times are in milliseconds, so newest first is index 2 (3,000,000), then 0
            // (2,000,000), then 1 (1,000,000).
            pictures[i].setLastModified(times[i]);
        }
    }

    private GalleryActivity openGallery() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        MainActivityTest.button(main, "Your photos").performClick();
        // The main screen only records the intent, so the gallery is built from that recorded
        // intent here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    private FullImageActivity openPicture(File picture) {
        // This is the same extra the grid sends on a click, as the first test asserts.
        Intent intent = new Intent().putExtra("url", picture.getAbsolutePath());
        FullImageActivity activity = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        // Lets the results posted to the main thread run, so the progress bar and drawable are
        // final before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theGridListsThePicturesNewestFirstAndOpensOne() throws Exception {
        GalleryActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.gridview);

        assertEquals(3, grid.getAdapter().getCount());
        // Item 0 is pictures[2], the file written last and named "2.jpg"; name order would put it
        // last.
        assertEquals(pictures[2].getAbsolutePath(), grid.getAdapter().getItem(0));
        assertEquals(pictures[0].getAbsolutePath(), grid.getAdapter().getItem(1));
        assertEquals(pictures[1].getAbsolutePath(), grid.getAdapter().getItem(2));
        // Picasso decodes the thumbnails on its own threads and hands them over in batches
        ImageView thumbnail = grid.getChildAt(2).findViewById(R.id.imageView1);
        // Up to 50 rounds, each of 50 ms real sleep for the loader's own threads plus 250 ms of
        // main-looper time to run what they delivered. That is about 2.5 s in all before the
        // assertion fails.
        for (int i = 0; i < 50 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertNotNull(thumbnail.getDrawable());

        // Position 1 and id 1 pick the second cell, which by the order above is pictures[0].
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent full = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(pictures[0].getAbsolutePath(), full.getStringExtra("url"));
    }

    /**
     * The x scale of the image matrix equals the zoom factor while the matrix holds no rotation.
     */
    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void thePictureShowsFittedAndAPinchZoomsIt() {
        FullImageActivity activity = openPicture(pictures[0]);
        ZoomableImageView image = activity.findViewById(R.id.imageview_full);

        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        assertNotNull(image.getDrawable());
        // 300 x 400 fitted into the 320 x 470 screen
        assertEquals(320 / 300f, scale(image), 0.01);

        // fingers 200 px apart begin the pinch, and spreading them to 300 px zooms by 1.5
        StickerActivityTest.touch(image, MotionEvent.ACTION_DOWN, 80, 235);
        // The second finger goes down at pointer index 1, 160 px from the first. The expected 1.5
        // is 300 / 200, not 300 / 160, so the zoom counts from the first two-finger move.
        StickerActivityTest.touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 235, 240, 235);
        StickerActivityTest.touch(image, MotionEvent.ACTION_MOVE, 60, 235, 260, 235);
        StickerActivityTest.touch(image, MotionEvent.ACTION_MOVE, 10, 235, 310, 235);
        assertEquals(1.5f * 320 / 300f, scale(image), 0.01);
    }

    @Test
    public void aFileThatIsNoPictureLeavesTheViewEmpty() throws Exception {
        File text = new File(Constant.FRUITFACE, "notes.txt");
        new FileOutputStream(text).close();
        FullImageActivity activity = openPicture(text);

        // Loading still hides the progress bar when decoding the zero-byte file gives no bitmap.
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        assertNull(((ImageView) activity.findViewById(R.id.imageview_full)).getDrawable());
    }

    @Test
    public void shareOffersThePictureToOtherApps() {
        FullImageActivity activity = openPicture(pictures[0]);
        activity.findViewById(R.id.ButtonShare).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser's EXTRA_INTENT, and both its stream extra and
        // its data carry the file's URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(pictures[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Uri.fromFile(pictures[0]), send.getData());
        assertEquals("image/png", send.getType());
    }

    @Test
    public void aFolderThatCannotBeListedShowsAnEmptyGrid() throws Exception {
        // Deletes both app folders, so a plain file can take the picture path.
        MainActivityTest.removeFolders();
        File folder = new File(Constant.FRUITFACE);
        try {
            // it exists, but as a file, so listing it gives nothing
            assertTrue(folder.createNewFile());
            // listFiles on a plain file gives null, and the grid must turn that into zero items.
            GridView grid = openGallery().findViewById(R.id.gridview);
            assertEquals(0, grid.getAdapter().getCount());
        } finally {
            // Removes the file so later tests can have a folder at this path again.
            folder.delete();
        }
    }

    @Test
    public void deleteAsksFirstAndYesRemovesThePicture() {
        FullImageActivity activity = openPicture(pictures[0]);
        activity.findViewById(R.id.ButtonDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must leave both the file and the screen in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pictures[0].exists());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.ButtonDelete).performClick();
        // getLatestAlertDialog returns the dialog opened by the second click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pictures[0].exists());
        assertEquals("Picture is Deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A fresh gallery reads the folder again: three pictures minus the deleted one leaves 2.
        GridView grid = openGallery().findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
    }
}
