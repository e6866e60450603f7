/*
 * Robolectric tests of the start screen: making the app's folders, registering the ad client, the
 * underlined "About Ads" link, six cross-promotion buttons and the photo picker. Analytics are
 * checked through the log lines the Tracker writes under the tag "Tracker". Started activities are
 * checked through the shadow's record of intents, which are read but never run. The static helpers
 * button and removeFolders are also used by the gallery tests.
 */
package com.km.sunnymoonfaces.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.dexati.adclient.AdMobManager;
import com.km.sunnymoonfaces.Constant;
import com.km.sunnymoonfaces.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Matches any "Tracker" message that contains text. A hit logs as the tracking id, " screen=",
     * the screen name and then the hit map, for example "screen=StarterActivity {type=appview}".
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The view showing text, as a user finds a button. */
    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is by contained text, ignoring case, so the size check fails on a missing or
        // shared label rather than clicking an arbitrary view.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Removes the app's folders and the files in them. */
    static void removeFolders() {
        // Only one level is removed: the files directly in each folder, then the folder itself,
        // which File.delete leaves in place if it still holds anything.
        for (File folder : new File[] {new File(Constant.TEMP), new File(Constant.FRUITFACE)}) {
            File[] files = folder.listFiles();
            // listFiles gives null for a missing folder, which skips the loop.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            folder.delete();
        }
    }

    @Test
    public void startMakesTheFoldersAndLinksAboutAds() {
        removeFolders();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(new File(Constant.FRUITFACE).isDirectory());
        assertTrue(new File(Constant.TEMP).isDirectory());
        // The ad client keeps the application passed to initialize in a private static field, read
        // here by reflection.
        assertSame(activity.getApplication(), ReflectionHelpers.getStaticField(AdMobManager.class, "application"));
        assertTrue(logged("screen=StarterActivity {type=appview}"));
        TextView label = activity.findViewById(R.id.bottom_label);
        Spanned text = (Spanned) label.getText();
        assertEquals("About Ads", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), UnderlineSpan.class).length);

        label.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.publisher.example/adcross.html", page.getDataString());
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void eachCrossPromotionOpensItsOwnStorePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Package ids are listed in the order of the buttons "App 1" to "App 6".
        String[] apps = {"com.km.cutpaste.util", "com.km.waterfallframes", "com.km.photo.mixer",
                "com.km.photogridbuilder", "com.km.facemakeup", "com.km.picturequotes"};
        for (int i = 0; i < 6; i++) {
            button(activity, "App " + (i + 1)).performClick();

            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            Uri link = store.getData();
            assertEquals("market", link.getScheme());
            assertEquals(apps[i], link.getQueryParameter("id"));
            // Only the end of the referrer is checked, so the fields before the campaign may
            // change.
            assertTrue(link.getQueryParameter("referrer").endsWith("utm_campaign=com.km.sunnymoonfaces"));
            // The event map logs in insertion order (type, category, action, label), and this
            // exact substring depends on that order.
            assertTrue(logged("{type=event, category=CrossPromotion, action=App" + (i + 1) + ", label=App" + (i + 1) + "}"));
        }
    }

    @Test
    public void aPickedPhotoOpensTheFaceScreenAndACancelledPickNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        button(activity, "Pick a photo").performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Neither a cancelled pick nor an OK result without data may start anything.
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertNull(shadow.getNextStartedActivity());

        // a photo in the host's MediaStore, as the picker hands it back
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        // Robolectric's MediaStore hands back a content URI for the new row, as a picker would.
        Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        Intent face = shadow.getNextStartedActivity();
        assertEquals(FaceDetectionActivity.class.getName(), face.getComponent().getClassName());
        // Only the folder and the name stem are checked, not the full file name the activity
        // resolves from the URI.
        assertTrue(face.getStringExtra("inputpath").contains("/Pictures/picked"));
    }
}
