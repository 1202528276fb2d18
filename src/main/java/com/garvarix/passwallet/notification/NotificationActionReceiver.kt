/*
 * Routes notification-action broadcasts by their action string. Update and dismissal of the
 * nearest-pass notification are forwarded whole to NearestPassService. A cancel action clears the
 * app's notifications and then stops the work tied to the given ID. An eligibility action posts a
 * new notification that opens MainActivity. The companion builds the cancel and dismissed intents,
 * and the extra keys it writes must match the ones their receivers read, such as "NotifId" in
 * handleCancelIntent.
 */
package com.garvarix.passwallet.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.notification.local.PassNotificationBase
import com.garvarix.passwallet.ui.main.MainActivity
import com.garvarix.passwallet.widget.NearestPassService
import app.autoimport.AutoImportEngine

class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        // A null intent or a null action does nothing, and an unknown action matches no branch and
        // is ignored.
        intent?.action?.also { action ->
            when (action) {
                // Both actions share one branch and pass the whole intent, extras included, to the
                // service.
                NEAREST_NOTIFICATION_DISMISSED_ACTION,
                NEAREST_NOTIFICATION_UPDATE_ACTION ->
                    NearestPassService.sendIntent(context, intent)

                NEAREST_NOTIFICATION_CANCEL_ACTION ->
                    handleCancelIntent(intent)

                ELIGIBILITY_NOTIFICATION_ACTION ->
                    showEligibilityNotification(context, intent)
            }
        }

    }

    companion object
    {
        // Public, unlike the other actions, so it can be referenced outside this class.
        const val NEAREST_NOTIFICATION_CANCEL_ACTION = "com.garvarix.passwallet.NOTIFICATION_CANCEL"
        private const val NEAREST_NOTIFICATION_UPDATE_ACTION = "com.garvarix.passwallet.NOTIFICATION_UPDATE"
        private const val NEAREST_NOTIFICATION_DISMISSED_ACTION = "com.garvarix.passwallet.NOTIFICATION_DISMISSED"
        private const val ELIGIBILITY_NOTIFICATION_ACTION = "com.garvarix.passwallet.ELIGIBILITY_NOTIFICATION"

        fun createCancelIntent(context: Context, notificationId: Int): Intent {
            return Intent(context, NotificationActionReceiver::class.java).apply {
                action = NEAREST_NOTIFICATION_CANCEL_ACTION
                putExtra("Cancel", true)
                putExtra("NotifId", notificationId)
            }
        }

        fun createDismissedIntent(context: Context, notificationId: Int): Intent {
            return Intent(context, NotificationActionReceiver::class.java).apply {
                action = NEAREST_NOTIFICATION_DISMISSED_ACTION
                // The extra carries a Class object, which is Serializable, together with the
                // notification ID under "id".
                putExtra("eventTargetClass", PassNotificationBase::class.java)
                putExtra("id", notificationId)
            }
        }

    }

    private fun handleCancelIntent(intent: Intent) {

        // A missing extra yields -1, which matches no branch below, so only the blanket cancel
        // runs.
        val notificationId = intent.getIntExtra("NotifId", -1)

        // Cancels every ID in NotificationService's fixed list (3, 1, 4, 16, 15), whichever
        // notification was tapped.
        NotificationService.cancelAllNotifications()

        // For example, ID 1 marks the PassbookController state as cancelled, 3 finishes the
        // auto-import scan with true, 15 or 16 flushes the renderer, and 4 only gets the blanket
        // cancel above.
        when (notificationId) {
            1 -> PassbookController.getInstance()
                    .stateHolder.apply {
                        isCancelled = true
                    }

            3 -> AutoImportEngine.getInstance().finishScan(true)
            15, 16 -> PassbookController.getInstance().flushRenderer()
        }
    }

    private fun showEligibilityNotification(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = intent.getIntExtra("id", -1)
        // The text may be null when the extra is absent, and the big-text style then shows no
        // body.
        val notificationText = intent.getStringExtra("notification_text")

        val notificationIntent = MainActivity.createIntent(context, notificationId, true)
        // This local shadows the intent parameter. With request code 0 and FLAG_CANCEL_CURRENT, an
        // equal PendingIntent that already exists is cancelled and replaced, so an older
        // notification holding it loses its tap action.
        val intent = PendingIntent.getActivity(
                context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)

        // The notification is posted on the "PassWallet" channel. PRIORITY_MAX only takes effect
        // below Android O, where channels do not yet set importance, and auto-cancel removes the
        // notification when it is tapped.
        val notification = NotificationCompat.Builder(context, "PassWallet")
                .setSmallIcon(R.drawable.noti_offer)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
                .setPriority(Notification.PRIORITY_MAX)
                .build()


        // Posting again with the same ID replaces the earlier eligibility notification that has
        // that ID.
        notificationManager.notify(notificationId, notification)
    }
}
