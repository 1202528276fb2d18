/*
 * Broadcast receiver that redraws every pass widget through ParticularPassWidget.updateAll with
 * the received context. A null context is ignored.
 */
package com.garvarix.passwallet.widget.particular

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PassUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            ParticularPassWidget.updateAll(it)
        }
    }
}
