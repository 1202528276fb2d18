/*
 * Calls RavImageButton.showFocusImage for the wrapped button on every focus change, whether focus
 * was gained or lost, and ignores the view passed in.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.view.View;

class HighlightFocusListener implements View.OnFocusChangeListener {
    private final RavImageButton button;

    HighlightFocusListener(RavImageButton button) {
        this.button = button;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        RavImageButton.showFocusImage(button);
    }
}
