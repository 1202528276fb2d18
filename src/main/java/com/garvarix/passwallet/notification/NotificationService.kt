package com.garvarix.passwallet.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.core.app.JobIntentService
import uk.co.obvetia.ravlib.platform.ui.AppContext

/**
 * Runs queued show and cancel work posted from the companion helpers.
 */
class NotificationService : JobIntentService() {
    companion object ServiceCompanion {
        private fun enqueue(context: Context, work: Intent) {
            // All work uses job id 1, so every enqueue goes to the same job for this class.
            JobIntentService.enqueueWork(context, NotificationService::class.java, 1, work)
        }

        /**
         * @return the Android *NotificationManager*, used to post notifications
         */
        private fun getNotificationManager(): NotificationManager? {
            val context = AppContext.get()
            // Uses as?, so this returns null instead of throwing when the service is missing or of
            // another type.
            return context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        }

        /**
         * Find an existing notification
         *
         * @param notifId The notification ID to look up.
         * @return The active status-bar notification with that ID, or null
         */
        fun findActiveNotification(notifId: Int) : StatusBarNotification? {
            // activeNotifications needs API 23; below that this always returns null.
            if (Build.VERSION.SDK_INT >= 23) {
                val nm = getNotificationManager()
                nm?.activeNotifications?.forEach {
                    if (it.id == notifId) {
                        return it
                    }
                }
            }
            return null
        }

        /**
         * Post a notification to the *NotificationManager*; an ongoing notification
         * is also handed to this service when isActive is set
         *
         * @param notifId     The notification ID.
         * @param notification The notification object
        */
        fun notifyNotification(notifId: Int, notification: Notification, isActive: Boolean) {
            postNotification(notifId, notification, isActive, EReason.EUnknown)
        }

        fun postNotification(notifId: Int, notification: Notification, isActive: Boolean, reason: EReason) {
            val context = AppContext.get()

            // Parsed as (flags and FLAG_ONGOING_EVENT) != 0. An ongoing, active notification is
            // both queued to the service and posted directly below.
            if (notification.flags and Notification.FLAG_ONGOING_EVENT != 0 && isActive)
                enqueueShow(context, notifId, notification)

            getNotificationManager()?.also { nm ->
                nm.notify(notifId, notification)
            }
        }

        fun enqueueShow(context: Context, notifId: Int, notification: Notification) {
            val work: Intent = Intent().apply {
                putExtra("Notification", notification)
                putExtra("NotifId", notifId)
                // The operation codes 1 (show) and 2 (cancel) must match onHandleWork.
                putExtra("Operation", 1)
            }

            enqueue(context, work)
        }

        /**
         * Cancel a notification from the *NotificationManager*, and optionally
         * enqueue a cancel job for this service.
         *
         * @param notifId        The ID of the notification.
         * @param sendBroadcast true to enqueue the cancel job, false otherwise.
         */
        fun cancelAndDismiss(notifId: Int, sendBroadcast: Boolean) {
            val context = AppContext.get()

            getNotificationManager()?.cancel(notifId)

            if (sendBroadcast)
                enqueueCancel(context, notifId)
        }

        private fun enqueueCancel(context: Context, id: Int) {
            val work = Intent().apply{
                putExtra("NotifId", id)
                putExtra("Operation", 2)
            }

            enqueue(context, work)
        }

        /**
         * Only these fixed ids are removed. Notifications with any other id stay visible.
         */
        fun cancelAllNotifications() {
            getNotificationManager()?.cancel(3)
            getNotificationManager()?.cancel(1)
            getNotificationManager()?.cancel(4)

            getNotificationManager()?.cancel(16)
            getNotificationManager()?.cancel(15)
        }
    }

    enum class EReason {
        EUnknown,
        EPassMostRelevant,
        EPassLocation,
        EPassRelevantTime,
        EPassBeacon,
        EPassBeaconLocation
    }

    private fun showNotification(work: Intent) {
        val notification = work.getParcelableExtra<Notification>("Notification")
        // -1 when the extra is missing.
        val notifId = work.getIntExtra("NotifId", -1)

        getNotificationManager()?.also { notificationManager ->
            notificationManager.notify(notifId, notification)
        }
    }

    private fun cancelNotification(work: Intent) {
        val notifId = work.getIntExtra("NotifId", -1)
        getNotificationManager()?.also { notificationManager ->
            notificationManager.cancel(notifId)
        }
    }

    override fun onHandleWork(intent: Intent) {
        // The default 0 matches neither case, so work without an operation is dropped.
        val operation = intent.getIntExtra("Operation", 0)

        when (operation) {
            1 -> showNotification(intent)
            2 -> cancelNotification(intent)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // When the task is removed, the fixed-id notifications are cleared before the service
        // stops.
        cancelAllNotifications()

        stopSelf()
    }
}
