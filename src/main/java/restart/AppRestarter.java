/*
 * Restarts the app by launching its own launch activity in a new, cleared task and then ending the
 * process.
 */
package restart;

import android.content.Context;
import android.content.Intent;

import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class AppRestarter {

    public static void restart() {
        Context context = AppContext.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent, the process still exits and nothing is started.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        // The exit comes after startActivity, so the new task is requested before this process
        // ends.
        Runtime.getRuntime().exit(0);
    }
}
