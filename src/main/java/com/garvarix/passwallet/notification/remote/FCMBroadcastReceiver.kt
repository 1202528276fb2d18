/*
 * Receives FCM messages and turns them into pass-type updates. onMessageReceived reads passTypeID
 * and id from the data map and acts only when passTypeID is present and PushEngine.isEnabled() is
 * true. If the application has started initialising, the shared engine gets a fresh ApiClient and
 * runs updatePassType. Otherwise a new engine first loads stores and then updates. A new token
 * enqueues RegistrationIntentService, which fetches the token again and registers it.
 */
package com.garvarix.passwallet.notification.remote

import android.content.Intent
import android.util.Log
import com.garvarix.passwallet.PassWalletApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Listener for incoming notifications from FCM.
 */
class FCMBroadcastReceiver : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val passTypeId = message.data?.get("passTypeID")
        val passId = message.data?.get("id")
        Log.i(TAG, "onMessageReceived '$passTypeId'")

        // Messages without passTypeID are only logged; a missing id is passed on as null.
        if (passTypeId != null) {
            handleNotification(passTypeId, passId)
        }
    }

    override fun onNewToken(token: String) {
        // The token argument is not used; the queued job asks FCM for the token itself.
        RegistrationIntentService.enqueue(this, Intent())
    }

    private fun handleNotification(passTypeId: String, passId: String?) {
        Log.i(TAG, "FCM Message received '$passTypeId'")

        if (PushEngine.isEnabled()) {
            val initialized = PassWalletApplication.instance.isInitStarted
            Log.i(TAG, "initialized '$initialized'")

            if (initialized) {
                // getInstance assigns the client before updatePassType runs, so the shared engine
                // has an apiClient.
                PushEngine.getInstance(PassWalletApplication.instance.buildApiClient(PassWalletApplication.instance.applicationContext, true))
                        ?.updatePassType(passTypeId, passId)
                        { onSuccess() }
            }
            else {
                // Before initialisation, a separate engine is built instead of the one held by
                // PassPushManager.
                val pushEngine = PushEngine()
                pushEngine.loadStoresAndUpdatePassType(passTypeId, passId)
                { onFallback() }
            }
        }
    }

    companion object {
        private val TAG = "FCMIntentService"

        fun onFallback() {
        }

        fun onSuccess() {
        }
    }
}
