/*
 * Stand-in for the Dexati ad client, which is not served here. There is no ad network, so no ad is
 * ever ready or shown; initialize only records the application.
 */
package com.dexati.adclient;

import android.app.Application;

public class AdMobManager {

    private static Application application;

    public static void initialize(Application app) {
        application = app;
    }

    public static boolean isReady(Application app) {
        return false;
    }

    public static void show() {
    }
}
