package com.km.sunnymoonfaces;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: every screen sends its views and events through the one Tracker it holds.
 */
public class ApplicationController extends Application {

    private Tracker mTracker;

    /**
     * Synchronized so that two screens asking at the same time still share one Tracker instead of
     * each making its own.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
