/*
 * Forwards confirmed single taps to the image view's dispatchTap. onDown returns true to claim the
 * gesture, so a later tap can be confirmed.
 */
package com.garvarix.passwallet.ui.list.details

import android.view.GestureDetector
import android.view.MotionEvent

internal class PassDetailsGestureListener(private val imageView: PassDetailsImageView) : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(event: MotionEvent) = true

    override fun onSingleTapConfirmed(event: MotionEvent) = imageView.dispatchTap(event)
}
