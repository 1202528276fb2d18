/*
 * Receives progress from a pass update queue started for a push notification; each updated pass is
 * wrapped and collected, the notification status is reported through the owner, and the end
 * callback fires.
 */
package app.push;

import android.util.Log;

import app.listener.PassUpdateProgressListener;
import app.result.UpdateResultCollector;

import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.sdk.SdkPass;

public class PassUpdateListener implements PassUpdateProgressListener
{
    public final PassPushManager owner;
    /**
     * Holds the notification id passed by PassPushManager.onPassStoreLoaded; when null, no status
     * is reported.
     */
    public final String tag;
    public final UpdateResultCollector collector;
    public final PassPushManager.EndCallback endCallback;

    public PassUpdateListener(PassPushManager owner, String tag, UpdateResultCollector collector, PassPushManager.EndCallback endCallback)
    {
        this.owner = owner;
        this.tag = tag;
        this.collector = collector;
        this.endCallback = endCallback;
    }

    @Override
    public void onProgressUpdate(int vCurrent, int aTotal)
    {
        Log.i("FCMIntentService", "onProgressUpdate: aTotal " + aTotal);
    }

    @Override
    public void onProgressDetail(String aUuid, Pass aPass)
    {
        Log.i("FCMIntentService", "onProgressDetail: " + aUuid);

        // A null or empty uuid skips the NOTIFICATION_CREATED report, but the pass is still
        // collected.
        if (tag != null && aUuid != null && !aUuid.isEmpty())
        {
            owner.notifyPassStatus(tag, "NOTIFICATION_CREATED");
        }

        SdkPass sdkPass = new SdkPass();
        sdkPass.setPass(aPass);
        collector.addResult(aUuid, sdkPass, tag);
        // Runs once per pass detail, so three updated passes call end three times.
        endCallback.end();
    }

    @Override
    public void onUpdateComplete(int aResult)
    {
        Log.i("FCMIntentService", "onUpdateComplete: Back " + aResult);

        if (tag != null)
        {
            owner.notifyPassStatus(tag, "PROCESSED");
        }
    }
}
