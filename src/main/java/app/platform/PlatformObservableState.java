/*
 * Makes the observed state follow network connectivity. The constructor registers, through
 * AppContext, a receiver for connectivity broadcasts. Each broadcast, like any direct onChanged
 * call, sets the state active exactly when ConnectivityChecker reports a connection, so the state
 * changes only on one of these calls.
 */
package app.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.cache.ObservableState;
import app.connectivity.ConnectivityChecker;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class PlatformObservableState extends ObservableState {

    public PlatformObservableState() {
        AppContext.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onChanged() {
        setActive(ConnectivityChecker.isConnected());
    }
}
