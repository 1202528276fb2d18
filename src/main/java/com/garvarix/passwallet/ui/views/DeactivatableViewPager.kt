/*
 * Lets paging by swipe be switched off through isEnabled.
 */
package com.garvarix.passwallet.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class DeactivatableViewPager(context: Context, attrs: AttributeSet?) :
    ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(event: MotionEvent) =
        isEnabled && super.onInterceptTouchEvent(event)

    /**
     * While disabled, returns true so touches are consumed here, without paging and without
     * passing up to parents.
     */
    override fun onTouchEvent(event: MotionEvent) =
        !isEnabled || super.onTouchEvent(event)
}
