/*
 * Turns touch events into pressed-state calls on RavImageButton: a down shows the pressed image,
 * and an up or cancel clears it. Moves are ignored. Returning false lets the view's own touch and
 * click handling still run.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.view.MotionEvent;
import android.view.View;

class PressTouchListener implements View.OnTouchListener {
    private final RavImageButton button;

    PressTouchListener(RavImageButton button) {
        this.button = button;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            RavImageButton.showPressedImage(button, true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            RavImageButton.showPressedImage(button, false);
        }
        return false;
    }
}
