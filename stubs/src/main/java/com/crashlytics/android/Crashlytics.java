// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics, no longer published): crash
// reports need Fabric's servers. It keeps what it is given, so a run can look at it.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {
    public static final Map<String, String> values = new HashMap<>();
    public static final List<String> messages = new ArrayList<>();

    public static synchronized void setString(String key, String value) {
        values.put(key, value);
    }

    public static synchronized void log(String message) {
        messages.add(message);
    }
}
