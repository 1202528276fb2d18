// Stand-in for the Amplitude analytics SDK (com.amplitude:android-sdk, not served): events go nowhere.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

public class AmplitudeClient {

    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        return this;
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
    }
}
