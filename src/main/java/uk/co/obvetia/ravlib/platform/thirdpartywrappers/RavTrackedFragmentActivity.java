/*
 * FragmentActivity base class that does the same start and stop reporting as RavTrackedActivity:
 * DebugLog lifecycle hooks, the RavApplication started-activity counter, an analytics screen view
 * named by the subclass's simple name, and crash-report keys and logs labelled by tag. Subclasses
 * extend this one when they need fragment support.
 */
package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;

import uk.co.obvetia.ravlib.platform.ui.RavApplication;

public class RavTrackedFragmentActivity extends FragmentActivity {
	/**
	 * Defaults to the same label string RavTrackedActivity uses; subclasses may assign their own.
	 */
	protected String tag = "RavTrackedActivity";

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.onActivityStart(this);
        DebugLog.ensureInitialised();
        
        // Counted alongside the other tracked activity types, because all of them share one static
        // counter in RavApplication.
        RavApplication.appActive();
        
        if (DebugLog.isAnalyticsEnabled()) {
            String activityId = this.getClass().getSimpleName();
            GoogleAnalytics.getInstance(this).getDefaultTracker().sendView(activityId);
        }

        if (DebugLog.isCrashReportingEnabled()) {
            Crashlytics.setString("starting_activity", tag);
            Crashlytics.log("Starting Activity: " + tag);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.onActivityStop(this);
        
        // Must stay paired with appActive in onStart, or the shared counter never reaches zero and
        // the inactive broadcast is not sent.
        RavApplication.appInactive();
        
        if (DebugLog.isCrashReportingEnabled()) {
            Crashlytics.setString("stopping_activity", tag);
            Crashlytics.log("Stopping Activity: " + tag);
        }
    }
}
