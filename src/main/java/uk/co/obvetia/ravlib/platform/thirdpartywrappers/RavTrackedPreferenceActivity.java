package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.annotation.SuppressLint;
import android.preference.PreferenceActivity;

import com.crashlytics.android.d;
import com.google.analytics.tracking.android.GoogleAnalytics;

import uk.co.obvetia.ravlib.platform.ui.RavApplication;

@SuppressLint("Registered")
public class RavTrackedPreferenceActivity extends PreferenceActivity {
	protected String tag = "RavTrackedPreferenceActivity";

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.onActivityStart(this);
        DebugLog.ensureInitialised();
        
        RavApplication.appActive();

        if (DebugLog.isAnalyticsEnabled()) {
            String activityId = this.getClass().getSimpleName();
            GoogleAnalytics.getInstance(this).getDefaultTracker().sendView(activityId);
        }

        if (DebugLog.isCrashReportingEnabled()) {
            d.a("starting_activity", tag);
            d.c("Starting Activity: " + tag);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.onActivityStop(this);
        
        RavApplication.appInactive();
        
        if (DebugLog.isCrashReportingEnabled()) {
            d.a("stopping_activity", tag);
            d.c("Stopping Activity: " + tag);
        }
    }
}
