/*
 * Background job that gets the current FCM token and registers it with the push engine.
 * onHandleWork runs after enqueue and calls fetchToken. When the token arrives, the callback
 * stores it as Settings.deviceToken and registers it, but only if push is enabled in Settings.
 * fetchToken is asynchronous and calls its listener only on success. deleteToken2 asks FCM to
 * delete the token.
 */
package com.garvarix.passwallet.notification.remote

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.garvarix.passwallet.common.Settings
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import app.push.PassPushManager
import app.canvas.PassHelper

class RegistrationIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        try {
            if (PassHelper.getRemoteNotifier() != null) {
                fetchToken {
                    // The push-enabled check runs when the token arrives, not when the job starts.
                    if (Settings.getInstance().isPushEnabled()) {
                        Settings.getInstance().deviceToken = it
                        PassPushManager.getPushEngine()
                                .registerFcmId(it, true)
                    }
                }
            }
        }
        catch (e: Exception) {
            // Only exceptions raised while starting the fetch are caught; the callback runs later,
            // outside this try.
            e.printStackTrace()
        }
    }

    companion object {

        fun fetchToken(tokenListener: (String) -> Unit) {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener {
                    onTokenComplete(tokenListener, it)
                }
        }

        private fun onTokenComplete(handler: (String)-> Unit, task: Task<String>) {
            if (!task.isSuccessful) {
                Log.v("FirebaseInstanceId", "Fetching FCM registration token failed", task.exception)
                // The listener is not called on failure, so callers get no signal.
                return
            }
            // Get new FCM registration token
            val token = task.result
            handler.invoke(token)
        }

        fun enqueue(context: Context, work: Intent) {
            // JobIntentService requires the same job id on every enqueue for this class.
            JobIntentService.enqueueWork(context, RegistrationIntentService::class.java, 3, work)
        }

        fun deleteToken2() {
            FirebaseMessaging.getInstance().deleteToken()
        }
    }
}
