package app.result;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.notification.local.PassNotificationBase;
import com.garvarix.passwallet.sdk.SdkPass;

import java.util.ArrayList;

public class UpdateResultCollector {
    private final ArrayList<Object[]> results = new ArrayList<>();

    // an updated pass: its change message (uuid) is shown to the user as a notification
    public synchronized void addResult(String uuid, SdkPass pass, String notificationId) {
        results.add(new Object[] {uuid, pass, notificationId});
        if (uuid != null && !uuid.isEmpty() && pass != null && pass.getPass() != null) {
            new PassNotificationBase(R.drawable.status_bar_icon).showPassChangeNotification(pass.getDisplayName(), uuid, pass.getPass(), null);
        }
    }
}
