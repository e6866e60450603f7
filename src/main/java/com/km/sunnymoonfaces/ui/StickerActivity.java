/*
 * Puts a picked photo inside a sun or moon frame and saves the combined picture as a JPEG in the
 * gallery. onCreate shows the first frame in a StickerView. If the launching intent carries an
 * "inputpath", it runs lenghtyTask, which fades the frame, maps the frame's rectangle from
 * Constant.getArrayForLayout to screen coordinates and hands the decoded photo to the view.
 * Category icons from addCategories replace the frame in `layout` and rerun lenghtyTask with the
 * same url. Done flattens the view's images onto a copy of the frame through AddStickers and
 * passes the result to saveOutput.
 */
package com.km.sunnymoonfaces.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.sunnymoonfaces.ApplicationController;
import com.km.sunnymoonfaces.Constant;
import com.km.sunnymoonfaces.CustomTouch;
import com.km.sunnymoonfaces.Image;
import com.km.sunnymoonfaces.R;
import com.km.sunnymoonfaces.ThumbnailLoader;
import com.km.sunnymoonfaces.views.StickerView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StickerActivity extends FragmentActivity implements View.OnClickListener, StickerView.TapListener, StickerView.ClickListener {

	/**
	 * Drawable id of the frame being shown; it starts at category_resources[0], and a category tap
	 * replaces it before lenghtyTask reads it.
	 */
	private int layout;
	/**
	 * Path from the "inputpath" extra; it stays null when the intent has none, yet a category tap
	 * still passes it on to lenghtyTask.
	 */
	private String url;
	private LinearLayout containerCategory;
	private ImageButton buttonDone;
	private RelativeLayout layoutCategory;
	private StickerView view;
	/**
	 * Display size in pixels; lenghtyTask, mapPoints and AddStickers all treat it as the full
	 * screen extent when converting between frame-bitmap and view coordinates.
	 */
	private Point point;
	/**
	 * Rects from the "array" extra; lenghtyTask reads indices 0 and 1 when the list is non-null,
	 * so a list given here needs at least two entries.
	 */
	private ArrayList<Rect> mListRects;
	/**
	 * Frames offered in the category strip; each icon's view id is 1000 plus its index here, and
	 * the click handler subtracts 1000 to find the resource again.
	 */
	private int[] category_resources = {R.drawable.moon1, R.drawable.moon2, R.drawable.moon3, R.drawable.moon4, R.drawable.sun1,
			R.drawable.sun2, R.drawable.sun3, R.drawable.sun4,};
	boolean isBottom = true;
	ProgressDialog pd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker);
		// Both output folders are created up front; the mkdirs results are not checked.
		mFolder = new File(Constant.FRUITFACE);
		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}
		File mOutputFolder = new File(Constant.TEMP);
		if (!mOutputFolder.exists()) {
			mOutputFolder.mkdirs();
		}
		view = (StickerView) findViewById(R.id.sticker);
		view.setOnTapListener(this);
		view.setOnButtonClickListener(this);
		layout = category_resources[0];
		// The first frame is decoded with density prescaling, while a category tap decodes without
		// it.
		Bitmap bitmap = getBitmap(layout, true);
		Bitmap borderBitmap = getBitmap(R.drawable.bg_mainframe, true);
		view.setBorderBg(borderBitmap);
		view.setBitmap(bitmap);
		view.invalidate();
		layoutCategory = (RelativeLayout) findViewById(R.id.layoutCategory);
		containerCategory = (LinearLayout) findViewById(R.id.containerCategory);
		buttonDone = (ImageButton) findViewById(R.id.buttonDone);
		buttonDone.setVisibility(View.GONE);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// point must be set before lenghtyTask, which passes it to calculateGapRect and mapPoints.
		point = getDisplaySize(display);
		Log.e("Sticker", "onCreate");
		pd = new ProgressDialog(this);
		pd.setTitle("Please Wait!");
		pd.setMessage("Creating Collage");
		Bundle bundle = getIntent().getExtras();
		// Without an input path only the frame and the strip appear, and Done stays hidden because
		// only lenghtyTask makes it visible.
		if (bundle != null && bundle.getString("inputpath") != null) {
			url = bundle.getString("inputpath");
			mListRects = (ArrayList<Rect>) getIntent().getSerializableExtra("array");
			lenghtyTask(url);
		}
		addCategories();
		
		Tracker t = ((ApplicationController) getApplication()).getTracker();
		// Set screen name.
		t.setScreenName("StickerActivity");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		if (AdMobManager.isReady(StickerActivity.this.getApplication())) {
			AdMobManager.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// With an ad ready, Back shows the ad, finishes and consumes the key; otherwise the
		// default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (AdMobManager.isReady(StickerActivity.this.getApplication())) {
				AdMobManager.show();
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Deprecated
	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		// getSize throws NoSuchMethodError on platforms that lack it, so the older getWidth and
		// getHeight pair fills the point instead.
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	private static File mFolder;

	/**
	 * Writes a JPEG named by the current millisecond time, then registers it with MediaStore so it
	 * shows up in the gallery. A file that can't be written is neither registered nor reported saved.
	 */
	private void saveOutput(Bitmap croppedImage) {
		String filePath = Constant.FRUITFACE;
		File dir = new File(filePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String filename = System.currentTimeMillis() + ".jpg";
		filePath = filePath + File.separator + filename;
		Uri uri = Uri.fromFile(new File(filePath));
		if (uri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = getContentResolver().openOutputStream(uri);
				if (outputStream != null && !croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
					return;
				}
			} catch (IOException ex) {
				Log.e("KM", "Cannot open file: " + uri, ex);
				return;
			} finally {
				try {
					outputStream.close();
				} catch (Exception ignored) {
				}
			}
			try {
				ContentValues image = new ContentValues();
				image.put(Images.Media.TITLE, getString(R.string.app_name));
				image.put(Images.Media.DISPLAY_NAME, filename);
				image.put(Images.Media.DESCRIPTION, "App Image");
				// DATE_ADDED is stored in seconds, hence the division of the millisecond clock by
				// 1000.
				image.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
				image.put(Images.Media.MIME_TYPE, "image/jpeg");
				image.put(Images.Media.ORIENTATION, 0);
				// The bucket id is the hash of the lowercased folder path and the bucket name is
				// the folder's lowercased name, so the gallery groups saved images by that folder.
				image.put(Images.ImageColumns.BUCKET_ID, dir.toString().toLowerCase().hashCode());
				image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, dir.getName().toLowerCase());
				// The size is read after the stream has been closed, so it counts the bytes
				// written.
				image.put(Images.Media.SIZE, new File(filePath).length());
				image.put("_data", filePath);
				getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, image);
				Toast.makeText(getApplicationContext(), "File  Saved in Gallery " + filename, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Required by StickerView.ClickListener; button clicks reported by the view are ignored here.
	 */
	@Override
	public void onClickListener(int layout, int choice, int totalbutton) {

	}

	/**
	 * Required by StickerView.TapListener; double taps on images do nothing here.
	 */
	@Override
	public void onDoubleTapListener(Object img, CustomTouch.PointInfo touchPoint) {

	}

	private void lenghtyTask(String url) {
		// The gap rect must be computed first, because mapPoints reads view.gapRect.
		view.calculateGapRect(point);
		view.clearImages();
		// The array holds centre x, centre y, width and height in frame-bitmap pixels; for centre
		// (300,400), width 200 and height 100, frameRect becomes (200,350,400,450).
		float[] array = Constant.getArrayForLayout(layout);
		float centerX = array[0];
		float centerY = array[1];
		float w = array[2];
		float h = array[3];
		RectF frameRect = new RectF(centerX - w / 2, centerY - h / 2, w / 2 + centerX, h / 2 + centerY);
		// The photo is decoded by a loader bounded by the screen size.
		ThumbnailLoader mLoader = new ThumbnailLoader(this, point.x, point.y);
		Bitmap userBitmap = mLoader.getBitmap(url, true);
		Rect rect1 = null;
		Rect rect2 = null;
		if (mListRects != null) {
			rect1 = mListRects.get(0);
			rect2 = mListRects.get(1);
		}
		Rect points = mapPoints(point, frameRect);
		Bitmap frame = view.getBitmap();
		int pixel = frame.getPixel((int) frameRect.centerX(), (int) frameRect.centerY());
		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);
		int a = Color.alpha(pixel);
		Color.argb(a, r, g, b);
		int r_percent = (int) (r * 1f / 255 * 100);
		int g_percent = (int) (g * 1f / 255 * 100);
		int b_percent = (int) (b * 1f / 255 * 100);
		Color.argb(127, r, g, b);
		// Passing the frame as both layers draws it at alpha 76 and then at full alpha onto a
		// transparent ARGB bitmap, which then replaces the view's bitmap.
		Bitmap mask1 = maskBitmaps(frame, frame, 76, 255);
		view.setBitmap(mask1);
		Resources res = getResources();

		// The photo is wrapped as an Image, registered with init, and then placed by loadImages
		// within the mapped screen rectangle.
		Image img = new Image(userBitmap, res);
		view.init(img);

		view.loadImages(getBaseContext(), points);
		view.invalidate();
		buttonDone.setVisibility(View.VISIBLE);
	}

	/**
	 * The output takes its size from bottom; top is drawn unscaled at the origin, and both alphas
	 * follow Paint's range of 0 to 255.
	 */
	Bitmap maskBitmaps(Bitmap top, Bitmap bottom, int alphaBottom, int alphaTop) {
		Paint paint = new Paint();
		paint.setAlpha(alphaBottom);
		Bitmap masked = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(masked);
		c.drawBitmap(bottom, 0, 0, paint);
		paint.setAlpha(alphaTop);
		c.drawBitmap(top, 0, 0, paint);
		return masked;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonDone:
			Bitmap original = AddStickers();
			saveOutput(original);
			if (AdMobManager.isReady(StickerActivity.this.getApplication())) {
				AdMobManager.show();
			}
			break;
		}
	}

	public Bitmap AddStickers() {
		// The frame is copied into a mutable ARGB bitmap, so drawing the stickers leaves the
		// view's own bitmap untouched.
		Bitmap bitmap = view.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		List<Image> images = view.getImages();
		Canvas canvas = new Canvas(bitmap);
		float w = point.x;
		float h = point.y;
		float H = bitmap.getHeight();
		float W = bitmap.getWidth();
		float f = H / h;
		float f2 = W / w;
		int intrinsicHeight = bitmap.getHeight();
		int intrinsicWidth = bitmap.getWidth();
		// This is the screen area inside the gaps; with width 1080, gap left 40 and a frame 2000
		// wide, scaledWidth is 1000 and widthRatio is 2.
		int scaledHeight = (int) (h - 2 * view.gapRect.top);
		int scaledWidth = (int) (w - 2 * view.gapRect.left);
		float heightRatio = intrinsicHeight * 1f / scaledHeight * 1f;
		float widthRatio = intrinsicWidth * 1f / scaledWidth * 1f;
		new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (Image image : images) {
			Float x = 0.0f;
			boolean clipLayerVisible = false;
			Float rotation;
			RectF clip = null;
			RectF layerRect;
			float l;
			float t;
			float r;
			float b;
			Paint paint = image.getPaint();
			// Each image's own alpha is applied to its paint before drawing.
			paint.setAlpha(image.getAlpha());
			Bitmap bitmapImg = image.getBitmap();
			rotation = image.getAngle();
			l = image.getMinX();
			r = image.getMaxX();
			b = image.getMaxY();
			t = image.getMinY();
			l = l - view.gapRect.left;
			r = r - view.gapRect.right;
			t = t - view.gapRect.top;
			b = b - view.gapRect.bottom;
			// Continuing the example, a sticker minX of 540 becomes (540 - 40) * 2 = 1000 in frame
			// pixels.
			l = l * widthRatio;
			r = r * widthRatio;
			t = t * heightRatio;
			b = b * heightRatio;
			layerRect = new RectF(l, t, r, b);
			float cx = 0;
			float cy = 0;
			canvas.save();
			cx = (l + r) / 2f;
			cy = (t + b) / 2f;
			if (clipLayerVisible) {
				canvas.clipRect(clip);
			}
			// rotate around the sticker's centre; the angle is in radians
			canvas.translate(cx, cy);
			canvas.rotate(rotation * 180 / (float) Math.PI);

			canvas.translate(-cx, -cy);
			// With a null source rect, the whole sticker bitmap is scaled into layerRect inside
			// the rotated canvas.
			canvas.drawBitmap(bitmapImg, null, layerRect, paint);
			canvas.restore();
		}
		return bitmap;
	}

	private void addCategories() {
		layoutCategory.setVisibility(View.VISIBLE);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < category_resources.length; i++) {
			final RelativeLayout icon = (RelativeLayout) layoutInflater.inflate(R.layout.layout_category, null);
			// The id offset ties each icon to its index, which the click handler turns back into a
			// resource.
			icon.setId(1000 + i);
			icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int resource = category_resources[v.getId() - 1000];
					layout = resource;
					// Frames chosen here are decoded without density scaling, unlike the first
					// frame in onCreate.
					Bitmap bitmap = getBitmap(resource, false);
					view.setBitmap(bitmap);
					view.invalidate();
					lenghtyTask(url);
				}
			});
			ImageView imgIcon = (ImageView) icon.findViewById(R.id.imageViewCategoryIcon);
			imgIcon.setBackgroundResource(category_resources[i]);
			containerCategory.addView(icon);
		}
	}

	private Bitmap getBitmap(int resourceID, boolean preScale) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			// RGB_565 has no alpha channel. The method returns null if decoding throws, and the
			// null then reaches the caller.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			if (preScale) {
				options.inScaled = true;
			} else {
				options.inScaled = false;
			}
			bmp = BitmapFactory.decodeResource(getResources(), resourceID, options);
		} catch (Exception e) {
			Log.v("ERROR", e.toString());
		}
		return bmp;
	}

	/**
	 * This applies the inverse of AddStickers' ratio (screen pixels per frame pixel) and adds the
	 * gap offsets; for a frame 2000 wide and a scaled width of 1000, left 200 becomes 200 * 0.5 +
	 * 40 = 140.
	 */
	public Rect mapPoints(Point point, RectF frameRect) {
		Rect rect = new Rect();
		Bitmap bitmap = view.getBitmap();
		float w = point.x;
		float h = point.y;
		int intrinsicHeight = bitmap.getHeight();
		int intrinsicWidth = bitmap.getWidth();
		int scaledHeight = (int) (h - 2 * view.gapRect.top);
		int scaledWidth = (int) (w - 2 * view.gapRect.left);
		float heightRatio = scaledHeight * 1f / intrinsicHeight * 1f;
		float widthRatio = scaledWidth * 1f / intrinsicWidth * 1f;
		float l = frameRect.left;
		float r = frameRect.right;
		float t = frameRect.top;
		float b = frameRect.bottom;
		l = (l * widthRatio) + view.gapRect.left;
		r = (r * widthRatio) + view.gapRect.right;
		t = (t * heightRatio) + view.gapRect.top;
		b = (b * heightRatio) + view.gapRect.bottom;
		rect.set((int) l, (int) t, (int) r, (int) b);
		return rect;
	}
}
