/*
 * A broadcast receiver that, once start registers it for locale-change broadcasts, passes the
 * current language to its listener each time the device locale changes.
 */
package canvas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import locale.LocaleHelper;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class FileWatcher extends BroadcastReceiver {

    public interface Listener {
        void onLanguageChanged(String language);
    }

    private final Listener listener;

    public FileWatcher(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        AppContext.getContext().registerReceiver(this, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The language comes from LocaleHelper rather than from the intent, so the listener gets
        // whatever LocaleHelper reports at delivery time.
        listener.onLanguageChanged(LocaleHelper.currentLanguage());
    }
}
