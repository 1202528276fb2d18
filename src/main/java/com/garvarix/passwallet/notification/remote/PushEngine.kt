package com.garvarix.passwallet.notification.remote

import android.annotation.SuppressLint
import android.util.Log
import b0.NotificationStatus
import com.garvarix.passwallet.api.ApiClient
import com.garvarix.passwallet.common.Settings
import app.push.PassPushManager
import i0.RegistrationRequest
import na.RequestQueue
import ra.ConnectivityChecker
import app.canvas.PassHelper
import java.util.concurrent.Semaphore

class PushEngine : PassPushManager() {

    val permits = Semaphore(10)
    lateinit var apiClient: ApiClient

    override fun onRegistrationChanged(value: Boolean) {
    }

    override fun isEnabled(): Boolean {
        return isActive()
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
        apiClient.execute2(NotificationStatus(notificationId, status))
                .n(m7.a_2.a())
                .q { _, throwable ->
                    if (throwable != null)
                        throwable.printStackTrace()
                }
    }

    fun acquirePermit() {
        try {
            permits.acquire()
        } catch (ie: InterruptedException) {
            ie.printStackTrace()
        }

    }

    fun releaseAllPermits() {
        val permitsCount = 10  // count of the permits
        val permitsHad = permits.availablePermits()
        val permitsToRelease = permitsCount - permitsHad
        permits.release(permitsToRelease)
    }

    fun releasePermit() {
        permits.release()
    }

    fun registerFcmId(fcmId: String, enable: Boolean) {
        Log.v("PushEngine", "FCM ID register: $enable")
        if (fcmId.isNotEmpty()) {
            val request = RegistrationRequest(fcmId, enable, this)
            RequestQueue.getInstance().add(request)
        }
    }

    companion object {

        fun isActive() = PassPushManager.setupState == 1

        fun obtain(apiClient: ApiClient? = null): PushEngine {
            val engine = PassPushManager.getPushEngine()
            if (apiClient != null) {
                engine.apiClient = apiClient
            }

            return engine
        }
    }
}
