/*
 * Declares a single back-press callback that returns a Boolean.
 */
package com.garvarix.passwallet.utils

interface BackPressHandler {
    fun onBackPressed(): Boolean
}
