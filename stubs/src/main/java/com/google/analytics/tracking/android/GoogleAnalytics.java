// Stand-in for Google Analytics for Android v2 (libGoogleAnalyticsV2, never published to Maven): its
// hits go to Google's servers. getDefaultTracker() hands out one Tracker that keeps the views sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private final Tracker defaultTracker = new Tracker();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker getDefaultTracker() {
        return defaultTracker;
    }
}
