/*
 * Loads the image named by the "inputpath" extra at screen size, shows it in a FaceDetectionView,
 * and then runs Android's FaceDetector on it in an AsyncTask. A detected face becomes three boxes
 * (left eye, right eye, mouth) in bitmap pixels in mList. mapRectToScreen turns them into screen
 * pixels in mListDrawRect. If no usable face is found, fixed boxes placed by screen proportions
 * are used instead. On the done button the view's three boxes set a face oval and two erase
 * regions. cutAndSave maps these back to bitmap pixels with mapScreenToImage, crops and saves the
 * face, and StickerActivity is started with the file path and the erase rectangles.
 */
package com.km.sunnymoonfaces.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.sunnymoonfaces.ApplicationController;
import com.km.sunnymoonfaces.BitmapEffectUtil;
import com.km.sunnymoonfaces.Constant;
import com.km.sunnymoonfaces.ExifUtil;
import com.km.sunnymoonfaces.R;
import com.km.sunnymoonfaces.ThumbnailLoader;
import com.km.sunnymoonfaces.UserFace;
import com.km.sunnymoonfaces.views.FaceDetectionView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class FaceDetectionActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Screen size in pixels; it bounds the loaded image and is the base of both coordinate
	 * mappings.
	 */
	private Point screen;
	private Drawable mEyeDetector, mMouthDetector;

	/**
	 * The detector is built for one face, so only faces[0] is ever read.
	 */
	private static final int MAX_FACES = 1;
	private long back_pressed;
	private RectF cropRect;
	private String finalImagePath;
	/**
	 * Set by cutAndSave in image pixels relative to the cropped face, then sent to StickerActivity
	 * together with eraseMouthRect.
	 */
	private Rect eraseEyeRect;
	private Rect eraseMouthRect;
	public ProgressDialog pd;
	private FaceDetectionView mView;
	private ArrayList<UserFace> mFaceList;
	/**
	 * Detected boxes in bitmap coordinates, in the order left eye, right eye, mouth; written by
	 * detectFaces on the worker thread and read in onPostExecute after it ends.
	 */
	ArrayList<RectF> mList = new ArrayList<RectF>();
	/**
	 * Boxes in screen coordinates handed to the view; onClick relies on index 0 being the left
	 * eye, 1 the right eye and 2 the mouth.
	 */
	ArrayList<RectF> mListDrawRect = new ArrayList<RectF>();
	private RelativeLayout relativeLayoutActivityStickerInfo;
	private TextView textViewActivityStickerInfoSticker;
	private String mImageUrl1;
	private String mImageUrl2;
	private String url;
	private int mCountSave = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_detection);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		this.screen = this.getDisplaySize(display);
		mView = (FaceDetectionView) findViewById(R.id.sticker);
		final Resources resources = getResources();
		mEyeDetector = resources.getDrawable(R.drawable.eye_detection);
		mMouthDetector = resources.getDrawable(R.drawable.mouth_detection);
		Bundle bundle = getIntent().getExtras();
		relativeLayoutActivityStickerInfo = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
		mFaceList = new ArrayList<UserFace>();
		// Without the extra no bitmap is set and no detection runs.
		if (bundle != null && bundle.getString("inputpath") != null) {
			url = bundle.getString("inputpath");
			// The image is decoded on the UI thread; only face detection is moved to the
			// background.
			lenghtyTask(url);
		}

		Tracker t = ((ApplicationController) getApplication()).getTracker();
		t.setScreenName("FaeDetectionActivity");
		t.send(new HitBuilders.AppViewBuilder().build());

		if (AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With an ad ready, Back shows it and closes the screen, consuming the key; otherwise
		// default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void lenghtyTask(String url) {
		ThumbnailLoader mLoder = new ThumbnailLoader(this,screen.x, screen.y);
		Bitmap mbitmap = mLoder.getBitmap(url, true);
		// Runs the loaded bitmap through ExifUtil.rotateBitmap with the same path before the view
		// gets it, so detection later runs on exactly the bitmap the view holds.
		Bitmap bmp = ExifUtil.rotateBitmap(url, mbitmap);
		mView.setBitmap(bmp);
		mView.invalidate();
		// long time task to be executed in background
		BackgroundTask task = new BackgroundTask();
		// Must come after setBitmap, because doInBackground reads mView.getBitmap().
		task.execute();
	}

	/**
	 * Uses Display.getSize and falls back to the older getWidth/getHeight when that method is
	 * missing at runtime.
	 */
	@Deprecated
	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	/**
	 * Returns 0 or 1 faces; it returns 0 for a null bitmap or a face judged too small, and on
	 * success it appends three boxes to mList. It is called from the worker thread.
	 */
	private int detectFaces(Bitmap bitmap) {
		int found = 0;
		if (null != bitmap) {
			// The scale stays 1, so the detector's coordinates are used in bitmap pixels
			// unchanged.
			float mScale = 1.0f;
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			FaceDetector fd;
			FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];

			// FaceDetector needs an RGB_565 bitmap, so the source is redrawn into one of equal
			// size with dithering.
			Bitmap tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Paint ditherPaint = new Paint();
			Paint drawPaint = new Paint();
			ditherPaint.setDither(true);
			drawPaint.setColor(Color.RED);
			drawPaint.setStyle(Paint.Style.STROKE);
			drawPaint.setStrokeWidth(2);
			Canvas canvas = new Canvas();
			canvas.setBitmap(tempBitmap);
			canvas.drawBitmap(bitmap, 0, 0, ditherPaint);

			fd = new FaceDetector(w, h, MAX_FACES);
			found = fd.findFaces(tempBitmap, faces);
			PointF midPoint = new PointF();
			Log.i("FaceDetector", "Number of faces found: " + found);
			if (found > 0) {
				FaceDetector.Face face = faces[0];
				int eyes_distance = (int) (face.eyesDistance() * mScale) * 1;
				face.getMidPoint(midPoint);
				midPoint.x *= mScale;
				midPoint.y *= mScale;
				Point lefteye = new Point();
				// Example: midpoint (200,300) and eyes_distance 80 give a left eye at (160,300), a
				// right eye at (240,300) and a mouth at (200,380); the inset of -40 then makes
				// each an 80x80 box, e.g. left (120,260)-(200,340).
				lefteye.x = (int) (midPoint.x - eyes_distance / 2);
				lefteye.y = (int) midPoint.y;
				Point righteye = new Point();
				righteye.x = (int) (midPoint.x + eyes_distance / 2);
				righteye.y = (int) midPoint.y;
				Point mouth = new Point();
				mouth.x = (int) midPoint.x;
				mouth.y = (int) midPoint.y + eyes_distance;
				RectF rightRect = new RectF(righteye.x, righteye.y, righteye.x,
						righteye.y);
				RectF LeftRect = new RectF(lefteye.x, lefteye.y, lefteye.x,
						lefteye.y);
				RectF mouthRect = new RectF(mouth.x, mouth.y, mouth.x, mouth.y);
				LeftRect.inset(-eyes_distance / 2, -eyes_distance / 2);
				rightRect.inset(-eyes_distance / 2, -eyes_distance / 2);
				mouthRect.inset(-eyes_distance / 2, -eyes_distance / 2);
				int intrinsicEyeHalfWidth = mEyeDetector.getIntrinsicWidth() / 2;
				int intrinsicMouthHalfHight = mMouthDetector
						.getIntrinsicHeight() / 2;
				int intrinsicEyeHalfHeight = mEyeDetector
						.getIntrinsicHeight() / 2;
				int intrinsicMouthHalfWidth = mMouthDetector
						.getIntrinsicWidth() / 2;
				// faces too small relative to the image are rejected
				if (LeftRect.width() + rightRect.width() > w * .15) {
					// Reached only when the two eye boxes together are wider than 15% of the
					// bitmap. Each box is 2*(eyes_distance/2) wide, so for w = 1000 eyes_distance
					// must be at least 76.
					mList.add(LeftRect);
					mList.add(rightRect);
					mList.add(mouthRect);
				} else {
					// A rejected face is reported as none, so onPostExecute falls back to the
					// default boxes.
					found = 0;
				}

			}
		}

		return found;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonActivityStickerCloseNotification:
			relativeLayoutActivityStickerInfo.setVisibility(View.GONE);
			break;
		case R.id.imageButtonDone:
			// Reads indexes 0 to 2 of the view's list, which must hold left eye, right eye and
			// mouth.
			ArrayList<RectF> mList = mView.getmListDrawRect();
			// The eye band runs from the left eye's left and top edges to the right eye's right
			// edge, down to the left eye's bottom.
			RectF mReacFeatures = new RectF(mList.get(0).left, mList.get(0).top,
					mList.get(1).right, mList.get(0).bottom);
			// The mouth region spans the mouth box's width, from the left eye's bottom to the
			// mouth's bottom.
			RectF mReacMouth = new RectF(mList.get(2).left,
					mList.get(0).bottom, mList.get(2).right, mList.get(2).bottom);
			PointF mLeftEye = new PointF();
			mLeftEye.x = mList.get(0).centerX();
			mLeftEye.y = mList.get(0).centerY();
			PointF mRightEye = new PointF();
			mRightEye.x = mList.get(1).centerX();
			mRightEye.y = mList.get(1).centerY();
			float mGapBetweenEYes = mRightEye.x - mLeftEye.x;
			// Face box from the eye centres: with centres (160,300) and (240,300) the gap is 80,
			// which gives left 120, top 240, right 280 and bottom 420, i.e. 160 wide and 180 tall.
			RectF mReacFace = new RectF((mLeftEye.x - (mGapBetweenEYes / 2)),
					(mLeftEye.y - ((3 * mGapBetweenEYes) / 4)),
					(mRightEye.x + (mGapBetweenEYes / 2)),
					(mLeftEye.y + ((3 * mGapBetweenEYes) / 2)));
			String mFilePath = cutAndSave(mReacFace,mReacFeatures, mReacMouth);
			// If saving fails the screen stays open and nothing is launched.
			if (mFilePath == null) {
				break;
			}
			ArrayList<Rect> mlist = new ArrayList<Rect>() ;
			// Order sent to StickerActivity: eye band first, then mouth.
			mlist.add(eraseEyeRect) ;
			mlist.add(eraseMouthRect) ;
			Intent mIntent = new Intent();
			mIntent.setClass(FaceDetectionActivity.this, StickerActivity.class);
			mIntent.putExtra("inputpath", mFilePath);
			mIntent.putExtra("array", mlist);
			startActivity(mIntent);
			// Closing here keeps Back from returning to the detection screen.
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Maps the three screen rectangles to bitmap pixels, makes everything outside the face oval
	 * transparent, crops to the face box and saves the result. As a side effect it sets
	 * eraseEyeRect and eraseMouthRect relative to the crop's origin. It returns the saved path or
	 * null.
	 */
	private String cutAndSave( RectF mReacFace,RectF mReacFeatures,
			RectF mReacMouth) {

		Bitmap bitmap = mView.getBitmap();
		// A full-size ARGB copy, so cleared pixels can become transparent while the view's bitmap
		// is left untouched.
		Bitmap dstBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Rect mRectFaceOrginal = mapScreenToImage(bitmap,mReacFace);
		eraseEyeRect = mapScreenToImage(bitmap,mReacFeatures);
		// Insetting by a quarter of the height on each side keeps the middle half; a band 80 tall
		// becomes 40 tall.
		int mHight = eraseEyeRect.height() / 4;
		eraseEyeRect.inset(0, mHight);
		eraseMouthRect = mapScreenToImage(bitmap,mReacMouth);
		// Shifting by the face box's origin puts both erase rectangles in the coordinates of
		// croppedImage.
		eraseEyeRect.offset(-mRectFaceOrginal.left, -mRectFaceOrginal.top);
		eraseMouthRect.offset(-mRectFaceOrginal.left, -mRectFaceOrginal.top);
		Canvas canvas = new Canvas(dstBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);

		// clear everything outside the face oval
		Path mPath = new Path();
		mPath.addOval(new RectF(mRectFaceOrginal), Path.Direction.CW);

		// The DIFFERENCE clip limits drawing to outside the oval, so the CLEAR fill below erases
		// only that area.
		canvas.clipPath(mPath, Region.Op.DIFFERENCE);
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		int orginalW = mRectFaceOrginal.width();
		int orginalH = mRectFaceOrginal.height();
		Bitmap croppedImage = Bitmap.createBitmap(orginalW, orginalH,
				Bitmap.Config.ARGB_8888);
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		Canvas mCanvas = new Canvas(croppedImage);
		Rect mDstRect = new Rect(0, 0, orginalW, orginalH);
		// Source and destination have the same size, so the face box is copied unscaled to the
		// crop's origin.
		mCanvas.drawBitmap(dstBitmap, mRectFaceOrginal, mDstRect, mPaint);
		Bitmap mFeatherBitmap = BitmapEffectUtil
				.getGradualyTransparentEdgesBitmap(croppedImage);
		return saveOutput(mFeatherBitmap);
	}

	/**
	 * Takes the drawn image area to be the screen minus gapRect.left and gapRect.top on each side,
	 * removes the offset, then scales to bitmap pixels. Example: screen 1080x1920, gap left 0 and
	 * top 240, bitmap 2160x2880 give factors 2 and 2, so a screen left/top of 300/540 becomes
	 * 600/600.
	 */
	private Rect mapScreenToImage(Bitmap mBitmap,RectF mFeaturesDrawRect) {
		Rect mImgRect = new Rect();
		float mAspect, mWidth, mHeight;
		float mLeft, mRight, mTop, mBottom;
		float mWidthBitmap, mHeightBitmap;
		mWidth = screen.x;
		mHeight = screen.y;
		// Edges are cut to whole pixels before scaling.
		mLeft = (int) mFeaturesDrawRect.left;
		mTop = (int) mFeaturesDrawRect.top;
		mRight = (int) mFeaturesDrawRect.right;
		mBottom = (int) mFeaturesDrawRect.bottom;
		mHeightBitmap = mBitmap.getHeight();
		mWidthBitmap = mBitmap.getWidth();
		mHeight = (int) ((mHeight - 2.0f * mView.gapRect.top));
		mWidth = (int) ((mWidth - 2.0f * mView.gapRect.left));
		mAspect = ((1f * mHeightBitmap) / mHeight) * 1.0f;
		float mAspectW = ((1f * mWidthBitmap) / mWidth) * 1.0f;
		mLeft -= mView.gapRect.left;
		mRight -= mView.gapRect.right;
		mTop -= mView.gapRect.top;
		mBottom -= mView.gapRect.bottom;

		mLeft = (mLeft) * mAspectW;
		mRight = (mRight) * mAspectW;
		mTop = (mTop) * mAspect;
		mBottom = (mBottom) * mAspect;
		mImgRect.left = (int) mLeft;
		mImgRect.right = (int) mRight;
		mImgRect.top = (int) mTop;
		mImgRect.bottom = (int) mBottom;
		return mImgRect;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs detectFaces off the UI thread, then builds the screen boxes and gives them to the view
	 * on the UI thread.
	 */
	class BackgroundTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// The null check keeps a second dialog from opening while one is showing.
			if (pd == null) {
				pd = new ProgressDialog(FaceDetectionActivity.this);
				pd.setTitle("Please Wait");
				pd.setMessage("Detecting Faces....");
				pd.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return detectFaces(mView.getBitmap());
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (pd != null) {
				pd.dismiss();
				pd = null;

			}
			if (result == 0) {
				Toast.makeText(FaceDetectionActivity.this,
						"Unable to detect face!", Toast.LENGTH_SHORT).show();
				// Fallback boxes, already in screen pixels: on a 1080x1920 screen midY is 576,
				// midX is 540 and eyes_distance is 216, so the eyes centre on (432,576) and
				// (648,576) and the mouth on (540,792), each as a 216 square.
				int midY = (int) (screen.y * 0.3);
				int midX = screen.x / 2;
				int eyes_distance = (int) (screen.x * 0.2);
				Point lefteye = new Point();
				lefteye.x = midX - (eyes_distance / 2);
				lefteye.y = midY;
				Point righteye = new Point();
				righteye.x = midX + (eyes_distance / 2);
				righteye.y = midY;
				Point mouth = new Point();
				mouth.x = midX;
				mouth.y = midY + eyes_distance;
				RectF rightRect = new RectF(righteye.x, righteye.y, righteye.x,
						righteye.y);
				RectF LeftRect = new RectF(lefteye.x, lefteye.y, lefteye.x,
						lefteye.y);
				RectF mouthRect = new RectF(mouth.x, mouth.y, mouth.x, mouth.y);
				LeftRect.inset(-eyes_distance / 2, -eyes_distance / 2);
				rightRect.inset(-eyes_distance / 2, -eyes_distance / 2);
				mouthRect.inset(-eyes_distance / 2, -eyes_distance / 2);
				mListDrawRect.add(LeftRect);
				mListDrawRect.add(rightRect);
				mListDrawRect.add(mouthRect);
			}
			if (result != 0) {
				// Only detected boxes need mapping from bitmap to screen pixels.
				mapRectToScreen();
			}
			mView.setmListDrawRect(mListDrawRect);
			mView.invalidate();
		}
	}

	/**
	 * Does the opposite of mapScreenToImage for each box in mList: scales by drawn area over
	 * bitmap size, then adds gapRect.left and gapRect.top. With the example numbers used there,
	 * image (600,600) becomes screen (300,540).
	 */
	private void mapRectToScreen() {
		for (RectF mRectF : mList) {
			Bitmap bitmap = mView.getBitmap().copy(Bitmap.Config.ARGB_8888,
					true);
			float mAspect, mAspectW, mWidth, mHeight;
			float mLeft, mRight, mTop, mBottom;
			float mWidthBitmap, mHeightBitmap;
			mWidth = screen.x;
			mHeight = screen.y;
			mLeft = mRectF.left;
			mTop = mRectF.top;
			mRight = mRectF.right;
			mBottom = mRectF.bottom;
			mHeightBitmap = bitmap.getHeight();
			mWidthBitmap = bitmap.getWidth();
			mHeight = (int) ((mHeight - 2.0f * mView.gapRect.top));
			mWidth = (int) ((mWidth - 2.0f * mView.gapRect.left));

			mAspect = ((1f * mHeight) / mHeightBitmap) * 1.0f;
			mAspectW = ((1f * mWidth) / mWidthBitmap) * 1.0f;
			mLeft = (mLeft) * mAspectW;
			mRight = (mRight) * mAspectW;
			mTop = (mTop) * mAspect;
			mBottom = (mBottom) * mAspect;
			mLeft += mView.gapRect.left;
			mRight += mView.gapRect.left;
			mTop += mView.gapRect.top;
			mBottom += mView.gapRect.top;
			RectF mminiFace = new RectF(mLeft, mTop, mRight, mBottom);
			mListDrawRect.add(mminiFace);
		}

	}

	/**
	 * The file is named after the current millisecond time with no extension. Returns null when
	 * opening or writing fails.
	 */
	private String saveOutput(Bitmap croppedImage) {
		String mFilePath ;
		// The file goes in the Constant.TEMP directory.
		File file = new File(Constant.TEMP, String.valueOf(System.currentTimeMillis()));
		mFilePath = file.getAbsolutePath();
		Uri mImageCaptureUri = Uri.fromFile(file);
		if (mImageCaptureUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = getContentResolver().openOutputStream(
						mImageCaptureUri);
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				if (outputStream != null && !croppedImage.compress(Bitmap.CompressFormat.PNG, 100,
						outputStream)) {
					mFilePath = null;
				}
			} catch (IOException ex) {
				Log.e("TAG",
						"Cannot open file: " + mImageCaptureUri, ex);
				mFilePath = null;
			} finally {
				try {
					// The stream is closed on both the success and the failure path.
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {
			Log.e("TAG", "neni definovana adresa pro ulozeni");
		}
		return mFilePath;
	}

	

}
