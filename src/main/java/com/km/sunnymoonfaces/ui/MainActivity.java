/*
 * Serves as the start screen: it creates the two working folders, starts the ad manager and
 * analytics, and routes buttons to the saved-photo gallery, to an image picker and to store pages
 * of other apps. A picked image comes back through onActivityResult, where its MediaStore URI is
 * turned into a file path and handed to FaceDetectionActivity under the inputpath extra.
 * BackgroundTask gives a second route: it runs the platform face detector on a bitmap off the main
 * thread, derives eye and mouth boxes from the first face, and starts FaceDetectionActivity with
 * or without them. The task shares the pd, galleryImageFilePath and mList fields with the
 * activity.
 */
package com.km.sunnymoonfaces.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.sunnymoonfaces.ApplicationController;
import com.km.sunnymoonfaces.Constant;
import com.km.sunnymoonfaces.R;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Set from the picked image's DATA column in onActivityResult and read again by BackgroundTask
     * when it starts FaceDetectionActivity, so it must be filled before that task finishes.
     */
    private String galleryImageFilePath = null;

    public static final int REQUEST_SCAN_FROM_CAMERA = 1;
    public static final int REQUEST_SELECT_SINGLE_IMAGE = 2;

    private static final String EXTRA_ASPECT_X = "aspectX";
    private static final String EXTRA_ASPECT_Y = "aspectY";
    /**
     * Written by detectFaces on the background thread and delivered through onPostExecute; holds
     * the left eye, right eye and mouth boxes in that order.
     */
    private ArrayList<RectF> mList;
    /**
     * Shared progress dialog; null means none is showing, which BackgroundTask checks before
     * creating one.
     */
    public ProgressDialog pd;
    public static final int REQUEST_THUBNAIL = 5;
    /**
     * Creation time in milliseconds, recorded just before the ad manager is initialized.
     */
    long startAdTime = 0;
    
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // GalleryActivity lists files from this folder, so it is created here before the gallery
        // can be opened.
        File mFolder = new File(Constant.FRUITFACE);
        if (!mFolder.exists()) {
            mFolder.mkdirs();
        }
        File mOutputFolder = new File(Constant.TEMP);
        if (!mOutputFolder.exists()) {
            mOutputFolder.mkdirs();
        }
       
        
        startAdTime = System.currentTimeMillis();
        AdMobManager.initialize(getApplication());
        
        
        // To Track Current Screen, Set Screen name after calling
        // super.onCreate()
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("StarterActivity");
        t.send(new HitBuilders.AppViewBuilder().build());
        TextView adChoiceText = (TextView) findViewById(R.id.bottom_label);
        SpannableString content = new SpannableString("About Ads");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        adChoiceText.setText(content);
        adChoiceText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens the ad information page in whichever app handles web links; the new-task
                // flag starts it outside this activity's task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/adcross.html"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        

    }

    /**
     * Returns the display size, falling back to the older getters when getSize is unavailable.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(Display display) {
        Point point = new Point();
        try {
            // On platforms lacking getSize the call throws NoSuchMethodError, and the older width
            // and height getters fill the point instead.
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    public void onClickViewYourPhotos(View v) {
        Intent intent = new Intent();
        intent.setClass(this, GalleryActivity.class);
        startActivity(intent);
    }

    public void onClickGallaryBtn(View v) {
        Intent intent = new Intent();
        // ACTION_PICK with an image type lets the user choose one image; the chooser wrapper shows
        // a list titled Select Picture even when a default app is set.
        intent.setType("image/*");
        intent.putExtra(EXTRA_ASPECT_X, 1);
        intent.putExtra(EXTRA_ASPECT_Y, 2);
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_SINGLE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Any OK result is handled the same way whatever the request code; a cancelled pick does
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            Uri currImageURI = null;
            Cursor cursor = null;
            try {
                if (data != null) {
                    currImageURI = data.getData();
                }
                // The DATA column holds the file's path on disk, which FaceDetectionActivity
                // receives in place of the content URI.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // With a null URI or a provider lacking the DATA column, this or the next lines
                // throw and the catch below logs it and closes the cursor, so nothing opens.
                cursor = getContentResolver().query(currImageURI, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                galleryImageFilePath = cursor.getString(columnIndex);
                cursor.close();
                // A row whose DATA value is null opens nothing.
                if (galleryImageFilePath != null) {
                    Intent intent = new Intent();
                    intent.putExtra("inputpath", galleryImageFilePath);
                    intent.setClass(MainActivity.this, FaceDetectionActivity.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Each onAdN handler does the same three steps with its own action label and target: logs a
     * CrossPromotion event, records a CrossPromote screen view, and opens a store details page
     * whose referrer campaign value is this app's package name. The new-task flag lets the store
     * app open in its own task.
     */
    public void onAd1(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App1").setLabel("App1").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.cutpaste.util&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"+getApplicationContext().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Same flow as onAd1 with action App2.
     */
    public void onAd2(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App2").setLabel("App2").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.waterfallframes&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"+getApplicationContext().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Same flow as onAd1 with action App3.
     */
    public void onAd3(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App3").setLabel("App3").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.photo.mixer&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"+getApplicationContext().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Same flow as onAd1 with action App4.
     */
    public void onAd4(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App4").setLabel("App4").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.photogridbuilder&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"+getApplicationContext().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Same flow as onAd1 with action App5.
     */
    public void onAd5(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App5").setLabel("App5").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.facemakeup&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"+getApplicationContext().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Same flow as onAd1 with action App6.
     */
    public void onAd6(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App6").setLabel("App6").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.picturequotes&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"+getApplicationContext().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Runs face detection off the main thread: onPreExecute shows the dialog, doInBackground
     * analyses the bitmap passed to execute, and onPostExecute closes the dialog and opens
     * FaceDetectionActivity.
     */
    class BackgroundTask extends AsyncTask<Bitmap, Void, ArrayList<RectF>> {

        /**
         * The detector looks for at most one face, so only faces[0] is ever read.
         */
        private static final int MAX_FACES = 1;

        @Override
        protected void onPreExecute() {
            // A dialog is created only when none is showing, so overlapping runs share one.
            if (pd == null) {
                pd = new ProgressDialog(MainActivity.this);
                pd.setTitle("Please Wait");
                pd.setMessage("Detecting Faces....");
                pd.show();
            }
        }

        @Override
        protected ArrayList<RectF> doInBackground(Bitmap... params) {
            // Only the first bitmap passed to execute is used; a null bitmap gives a null result.
            return detectFaces(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<RectF> result) {

            if (pd != null) {
                pd.dismiss();
                // Nulling the field lets the next run build a fresh dialog.
                pd = null;
            }
           
            // With no face found or no bitmap, FaceDetectionActivity gets only the path; otherwise
            // it also gets the three boxes under array and face_detected set to true.
            if(result == null ){
                Intent intentblind = new Intent();
                intentblind.putExtra("inputpath", galleryImageFilePath);
                intentblind.setClass(MainActivity.this, FaceDetectionActivity.class);
                startActivity(intentblind);
            }else{
                Intent intentblind = new Intent();
                intentblind.putExtra("array", result);
                intentblind.putExtra("inputpath", galleryImageFilePath);
                intentblind.putExtra("face_detected", true);
                intentblind.setClass(MainActivity.this, FaceDetectionActivity.class);
                startActivity(intentblind);
            }
           
        }

        private ArrayList<RectF> detectFaces(Bitmap bitmap) {
            FaceDetector fd;

            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                fd = new FaceDetector(width, height, MAX_FACES);
                FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
                // The platform FaceDetector accepts only RGB_565 bitmaps, so the input is drawn
                // into a same-size 565 copy, dithered to soften the colour reduction.
                Bitmap bitmap565 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                Paint ditherPaint = new Paint();
                Paint drawPaint = new Paint();

                ditherPaint.setDither(true);
                drawPaint.setColor(Color.RED);
                drawPaint.setStyle(Paint.Style.STROKE);
                drawPaint.setStrokeWidth(2);

                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap565);
                canvas.drawBitmap(bitmap, 0, 0, ditherPaint);

                // Returns how many entries of faces were filled, from 0 up to MAX_FACES.
                int facesFound = fd.findFaces(bitmap565, faces);
                PointF midPoint = new PointF();
                int eyeDistance;
                Log.i("FaceDetector", "Number of faces found: " + facesFound);

                // A scale of 1 keeps all coordinates in the bitmap's own pixels.
                float mScale = 1.0f;

                if (facesFound > 0) {
                    android.media.FaceDetector.Face face = faces[0];
                    // eyeDistance is truncated to whole pixels, and the later halves use integer
                    // division, so an odd distance loses half a pixel.
                    eyeDistance = (int) (face.eyesDistance() * mScale) * 1;
                    face.getMidPoint(midPoint);
                    midPoint.x *= mScale;
                    midPoint.y *= mScale;

                    //left eye
                    Point leftEye = new Point();
                    // Example: midpoint (100, 120) with eye distance 40 gives left eye (80, 120),
                    // right eye (120, 120) and mouth (100, 160), one eye distance below the eye
                    // line.
                    leftEye.x = (int) (midPoint.x - eyeDistance / 2);
                    leftEye.y = (int) midPoint.y;
                    
                    //right eye
                    Point rightEye = new Point();
                    rightEye.x = (int) (midPoint.x +eyeDistance / 2);
                    rightEye.y = (int) midPoint.y;
                    
                    //mouth
                    Point mouth = new Point();
                    mouth.x =  (int) midPoint.x;
                    mouth.y =  (int) midPoint.y+eyeDistance;
                    
                    // Each box starts as a zero-size rect at its point.
                    RectF mLeftEyeRect = new RectF(leftEye.x, leftEye.y,leftEye.x,leftEye.y);
                    RectF mRightEyeRect = new RectF(rightEye.x, rightEye.y,rightEye.x,rightEye.y);
                    RectF mMouthRect = new RectF(mouth.x, mouth.y,mouth.x,mouth.y);
                    
                    // A negative inset grows the rect by half the eye distance on every side: with
                    // distance 40 the left eye box becomes (60, 100) to (100, 140), 40 pixels
                    // square.
                    mLeftEyeRect.inset(-eyeDistance/2,-eyeDistance/2);
                    mRightEyeRect.inset(-eyeDistance/2,-eyeDistance/2);
                    mMouthRect.inset(-eyeDistance/2,-eyeDistance/2);
                    
                    mList = new ArrayList<RectF>();
                    mList.add(mLeftEyeRect);
                    mList.add(mRightEyeRect);
                    mList.add(mMouthRect);
                } else {
                    return null;
                }

            } else {
                return null;
            }
            // Reached only after a face was found, so the list returned is the one just built.
            return mList;
        }
    }

}
