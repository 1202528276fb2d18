/*
 * Push manager that handles FCM registration, reports notification status and limits pending
 * requests. setupCloudMessaging needs a remote notifier. Offline, it only sets pendingEnable.
 * Online, with push active, it fetches a token and registers it with enable=true. Otherwise, if
 * push was registered, it sends an unregister with the stored token and deletes the FCM token.
 * Registration goes through RequestQueue as a RegistrationRequest that carries this engine. The
 * companion returns the engine held by PassPushManager and can replace its apiClient.
 */
package com.garvarix.passwallet.notification.remote

import android.annotation.SuppressLint
import android.util.Log
import requests.NotificationStatus
import com.garvarix.passwallet.api.ApiClient
import com.garvarix.passwallet.common.Settings
import app.push.PassPushManager
import app.request.RegistrationRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import http.RequestQueue
import app.connectivity.ConnectivityChecker
import app.canvas.PassHelper
import java.util.concurrent.Semaphore

class PushEngine : PassPushManager() {

    /**
     * Bounds pending requests at 10; the eleventh increment blocks until a decrement returns a
     * permit.
     */
    val permits = Semaphore(10)
    /**
     * Must be set through getInstance(apiClient) before notifyPassStatus, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var apiClient: ApiClient

    override fun onRegistrationChanged(value: Boolean) {
    }

    override fun isEnabled(): Boolean {
        return Companion.isEnabled()
    }

    override fun setupCloudMessaging() {
        if (PassHelper.getRemoteNotifier() == null) {
            return
        }

        if (ConnectivityChecker.isConnected()) {

            if (isPushActive()) {
                RegistrationIntentService.fetchToken {
                    Log.i("RegistrationIntent", "FCM Registration Token received")
                    registerFcmId(it, true)
                }
            }
            else {
                if (Settings.getInstance().isPushRegistered) {
                    // While failureCount stays 2, repeated calls only log and send no second
                    // unregister.
                    if (failureCount != 2) {
                        failureCount = 2
                        val token = Settings.getInstance().deviceToken
                        registerFcmId(token, false)
                        RegistrationIntentService.deleteToken2()
                    }
                    else {
                        Log.v("PushEngine", "Already unregistering")
                    }
                }
            }
        }
        else {
            pendingEnable = true
        }
    }

    @SuppressLint("CheckResult")
    override fun notifyPassStatus(notificationId: String, status: String) {
        // The result is observed on the main thread; errors are only printed.
        apiClient.execute(NotificationStatus(notificationId, status))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _, throwable ->
                    if (throwable != null)
                        throwable.printStackTrace()
                }
    }

    fun incrementPendingRequests() {
        try {
            // If interrupted, the method returns without holding a permit.
            permits.acquire()
        } catch (ie: InterruptedException) {
            ie.printStackTrace()
        }

    }

    fun resetPendingRequests() {
        val permitsCount = 10  // count of the permits
        val permitsHad = permits.availablePermits()
        // Example: 3 permits available gives 7 to release, restoring 10; with 10 or more available
        // nothing is released.
        val permitsToRelease = permitsCount - permitsHad
        if (permitsToRelease > 0) {
            permits.release(permitsToRelease)
        }
    }

    fun decrementPendingRequests() {
        permits.release()
    }

    fun registerFcmId(fcmId: String, enable: Boolean) {
        Log.v("PushEngine", "FCM ID register: $enable")
        // An empty id, such as an unset stored deviceToken, sends nothing.
        if (fcmId.isNotEmpty()) {
            val request = RegistrationRequest(fcmId, enable, this)
            RequestQueue.getInstance().add(request)
        }
    }

    companion object {

        fun isEnabled() = PassPushManager.setupState == 1

        fun getInstance(apiClient: ApiClient? = null): PushEngine {
            val engine = PassPushManager.getPushEngine()
            // Passing null keeps the client already assigned.
            if (apiClient != null) {
                engine.apiClient = apiClient
            }

            return engine
        }
    }
}
