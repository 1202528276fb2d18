// Stand-in for the Amplitude analytics SDK (com.amplitude:android-sdk, not served; its events go to Amplitude's
// servers). It keeps the events it is sent, each with its properties, so a run can look at them.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AmplitudeClient {
    public final List<Event> events = new CopyOnWriteArrayList<>();

    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        return this;
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        events.add(new Event(eventType, eventProperties));
    }

    public static class Event {
        public final String type;
        public final JSONObject properties;

        Event(String type, JSONObject properties) {
            this.type = type;
            this.properties = properties;
        }
    }
}
