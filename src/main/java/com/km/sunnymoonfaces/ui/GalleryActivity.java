/*
 * Lists the image files in the app's output folder as a grid of 150 by 150 thumbnails and opens a
 * tapped image in FullImageActivity. fillGallery reads the folder into FileItem records, sorts
 * them and hands them to a fresh ImageAdapter, which loads each cell through Picasso using a
 * recycled ViewHolder. Every onResume first asks the media scanner to rescan external storage and
 * then rebuilds the grid, so files added or deleted elsewhere appear on return. The screen also
 * reports a view to the analytics tracker and shows an ad on entry and on back when the ad manager
 * reports one ready.
 */
package com.km.sunnymoonfaces.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.sunnymoonfaces.ApplicationController;
import com.km.sunnymoonfaces.Constant;
import com.km.sunnymoonfaces.R;
import com.km.sunnymoonfaces.SortComparator;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryActivity extends Activity {

    /**
     * Request code for FullImageActivity; onActivityResult acts on this one only.
     */
    public static final int REQUEST_FULL_IMAGE = 2;
    public static final int REQUEST_MULTI_IMAGE = 3;
    private ImageAdapter imageAdapter;
    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        gridView = (GridView) findViewById(R.id.gridview);
        fillGallery();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(GalleryActivity.this, FullImageActivity.class);
                // getItem returns the cell's absolute file path string, so the extra named url
                // holds a path, not a URI.
                intent.putExtra("url", (String) imageAdapter.getItem(position));
                intent.putExtra("position", position);
                startActivityForResult(intent, REQUEST_FULL_IMAGE);
            }
        });
        // To Track Current Screen, Set Screen name after calling
        // super.onCreate()
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("GalleryActivity");
        t.send(new HitBuilders.AppViewBuilder().build());
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with an ad ready shows the ad, closes the screen and returns true so default back
        // handling does not also run; with no ad, back behaves normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sendBroadcast returns at once, so the scan is not waited for; the rebuild reads the
        // folder from disk directly anyway.
        refreshGallery();
        fillGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshGallery();
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_FULL_IMAGE) {
                try {
                    // A null data intent throws here and lands in the catch; a missing position
                    // extra yields -1 and skips the redraw.
                    int pos = data.getIntExtra("position", -1);
                    if (pos != -1) {
                        // The list is unchanged, so this only redraws cells; Android calls
                        // onResume after this callback, and that does the full rebuild.
                        imageAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void refreshGallery() {
        File file = Environment.getExternalStorageDirectory();
        Log.e("tag", "*******refresh gallery*******");
        Log.i("tag", file.getAbsolutePath() + "");
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Rebuilds the list and a new adapter from scratch each call; a missing or unreadable folder
     * gives an empty grid.
     */
    private void fillGallery() {
        ArrayList<FileItem> mList = new ArrayList<>();
        FileItem p;
        File f = new File(Constant.FRUITFACE);
        if (f.exists()) {
            File[] files = f.listFiles();
            // listFiles returns null when the path is not a readable directory: the grid is empty.
            for (int i = 0; files != null && i < files.length; i++) {

                if (files[i].isFile()) {
                    p = new FileItem();
                    p.setModifiedDate(files[i].lastModified());
                    p.setUrl(files[i].getAbsolutePath());
                    mList.add(p);
                }
            }
        }
        // Order comes from SortComparator over FileItem; click positions index into this sorted
        // list, so sorting must precede building the adapter.
        Collections.sort(mList, new SortComparator());
        imageAdapter = new ImageAdapter(this, mList);
        gridView.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Binds the FileItem list to grid cells; getItem gives the path string and getItemId the
     * position.
     */
    public class ImageAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        Context mContext;
        SparseBooleanArray mSparseBooleanArray;
        ArrayList<FileItem> mList;

        public ImageAdapter(Context context, ArrayList<FileItem> mList) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mSparseBooleanArray = new SparseBooleanArray();
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position).url;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                // Cells are inflated only when the grid has none to recycle; the holder is kept as
                // the view's tag so later calls skip findViewById.
                convertView = mInflater.inflate(R.layout.row_gallery_item, null);
                mHolder = new ViewHolder();
                mHolder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // Clearing a recycled cell first keeps its previous image from showing while Picasso
            // loads the new one.
            mHolder.resetViews();
            mHolder.icon.setTag(mList.get(position).url);
            // The stored value is an absolute path, so the file scheme is prefixed to make a
            // loadable URI; resize then centerCrop fills each 150 by 150 cell and trims the
            // overflow.
            Picasso.with(GalleryActivity.this).load("file://" + mList.get(position).url).resize(150, 150).centerCrop()
                    .into(mHolder.icon);
            return convertView;
        }
    }

    public class ViewHolder {
        public ImageView icon;

        public void resetViews() {
            icon.setImageDrawable(null);
        }
    }

    /**
     * One gallery file: its absolute path and its File.lastModified time in milliseconds, which
     * SortComparator receives.
     */
    public class FileItem {
        private Long modifiedDate;
        private String url;

        public Long getModifiedDate() {
            return modifiedDate;
        }

        public void setModifiedDate(long modifiedDate) {
            this.modifiedDate = modifiedDate;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
