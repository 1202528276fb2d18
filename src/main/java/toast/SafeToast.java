/*
 * Shows a Toast from any thread by posting it to the main looper. It keeps the application context
 * rather than the one passed in, and it resolves a string resource when the object is made. A
 * RuntimeException thrown while making or showing the toast is caught and its stack trace printed.
 */
package toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class SafeToast {
    private final Context context;
    private final CharSequence text;
    private final int duration;

    private SafeToast(Context context, CharSequence text, int duration) {
        this.context = context.getApplicationContext();
        this.text = text;
        this.duration = duration;
    }

    public static SafeToast makeText(Context context, int resId, int duration) {
        return new SafeToast(context, context.getText(resId), duration);
    }

    public static SafeToast makeText(Context context, CharSequence text, int duration) {
        return new SafeToast(context, text, duration);
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Toast.makeText(context, text, duration).show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }
}
