package app.result;

import com.garvarix.passwallet.sdk.SdkPass;

import java.util.ArrayList;

public class UpdateResultCollector {
    private final ArrayList<Object[]> results = new ArrayList<>();

    public synchronized void addResult(String uuid, SdkPass pass, String notificationId) {
        results.add(new Object[] {uuid, pass, notificationId});
    }
}
