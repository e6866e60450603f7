/*
 * Shows one image full screen in a ZoomableImageView. The image comes from the "url" extra and is
 * decoded at screen size by an AsyncTask; a progress layout is hidden when loading ends. Share
 * sends the file as image/png through a chooser. Delete asks for confirmation, removes the file,
 * closes the screen and asks the media scanner to rescan the parent folder. Back shows an ad and
 * closes the screen when one is ready.
 */
package com.km.sunnymoonfaces.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.sunnymoonfaces.ApplicationController;
import com.km.sunnymoonfaces.R;
import com.km.sunnymoonfaces.ThumbnailLoader;
import com.km.sunnymoonfaces.views.ZoomableImageView;

import java.io.File;

public class FullImageActivity extends Activity implements View.OnClickListener {

	private ZoomableImageView imgZoom;
	private Point point;
	private String imageurl;
	private ThumbnailLoader mLoder;
	public String dstPath;
	private LinearLayout progressbar;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fillimage);
		imgZoom = (ZoomableImageView) findViewById(R.id.imageview_full);
		progressbar = (LinearLayout)findViewById(R.id.progressbar);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		point = this.getDisplaySize(display);

		// The loader can be built only once the screen size is known.
		mLoder = new ThumbnailLoader(this,point.x, point.y);

		imageurl = getIntent().getStringExtra("url");
		
		// Started after mLoder and imageurl are set, because doInBackground reads both.
		new LoadImage().execute();
	
		Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("FullImageActivity");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        if (AdMobManager.isReady(getApplication())) {
        	   AdMobManager.show();
        }
        
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // With an ad ready, Back shows it and finishes, consuming the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK && AdMobManager.isReady(getApplication())) {
	    	AdMobManager.show();
	    	finish();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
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
	 * With a null path the whole external storage root is sent to the scanner; otherwise the given
	 * file or folder is sent.
	 */
	private void refreshGallery(String path) {
		File file;
		if (path == null) {
			file = Environment.getExternalStorageDirectory();
		} else {
			file = new File(path);
		}
		Log.e("tag", "*******refresh gallery*******");
		Log.i("tag", "" + file.getAbsolutePath());

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(file));
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonDelete:
			showDeleteConfirmationDIalog();
			break;
		case R.id.ButtonShare:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			Uri phototUri = Uri.fromFile(new File(imageurl));
			sharingIntent.setDataAndType(phototUri, "image/png");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, phototUri);
			startActivity(Intent.createChooser(sharingIntent,
					"Share image using"));
			break;
		default:
			break;
		}
	}

	private void showDeleteConfirmationDIalog() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Delete File ?")
				.setMessage(
						"Are you sure you want to delete the file?. You will lose it permanently.")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The delete result only decides the toast; the screen closes and
								// the rescan is sent either way.
								File file = new File(imageurl);
								boolean deleted = file.delete();
								if (deleted) {
									Toast.makeText(FullImageActivity.this,
											"Picture is Deleted.",
											Toast.LENGTH_SHORT).show();
								}
								finish();
								// This still runs, since finish only schedules the close; it
								// rescans the folder that held the file.
								refreshGallery(file.getParent());
							}
						}).setNegativeButton("No", null).show();

	}

	/**
	 * The params are ignored; the task reads imageurl and mLoder from the activity.
	 */
	private class LoadImage extends AsyncTask<String, Void, Bitmap>
	{
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			
			// A null or empty path leaves the bitmap null, so nothing is shown.
			if (!TextUtils.isEmpty(imageurl)) {
				bitmap = mLoder.getBitmap(imageurl, true);
				
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				imgZoom.setImageBitmap(bitmap);
			}
			// Hidden whether or not a bitmap was loaded.
			progressbar.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
