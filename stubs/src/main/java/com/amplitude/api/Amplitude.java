// Stand-in for the Amplitude analytics SDK (com.amplitude:android-sdk, not served): the entry point the app calls;
// its one client keeps the events it is sent.
package com.amplitude.api;

public class Amplitude {
    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
