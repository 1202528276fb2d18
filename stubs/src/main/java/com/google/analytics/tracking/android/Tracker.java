// Stand-in for Google Analytics v2's Tracker (see GoogleAnalytics): keeps the screen views it is sent.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    public final List<String> views = new ArrayList<>();

    /**
     * Only recorded; the real tracker sends a hit.
     */
    public synchronized void sendView(String appScreen) {
        views.add(appScreen);
    }
}
