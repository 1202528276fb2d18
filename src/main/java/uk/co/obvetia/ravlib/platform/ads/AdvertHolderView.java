/*
 * FrameLayout that holds an advert. showAdvert only switches between VISIBLE and GONE, so a hidden
 * holder takes no space in the layout.
 */
package uk.co.obvetia.ravlib.platform.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AdvertHolderView extends FrameLayout {

    public AdvertHolderView(Context context) {
        super(context);
    }

    public AdvertHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showAdvert(Activity activity, boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
