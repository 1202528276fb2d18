/*
 * Gives every AnimatorListener callback an empty default, so implementers override only the ones
 * they need.
 */
package com.garvarix.passwallet.utils

import android.animation.Animator

interface PassAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
