/*
 * Singleton for nearest-pass notifications, built as big-text notifications with the offer icon.
 * hideAll clears the fixed block of IDs these notifications use. DismissedEntry pairs a pass hash
 * with the time it was dismissed, and the pair is Serializable.
 */
package com.garvarix.passwallet.notification.local

import android.app.Notification
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import com.garvarix.passwallet.R
import java.io.Serializable

class PassNearestNotification private constructor() : PassNotificationBase(R.drawable.noti_offer) {
    companion object {

        private var instance : PassNearestNotification? = null

        fun getInstance() : PassNearestNotification {
            return instance ?: PassNearestNotification()
                    .also {
                        instance = it
                    }
        }
    }

    /**
     * Immutable pair that is read back through the time and passId accessors.
     */
    class DismissedEntry(private val passHash: Int, private val dismissedTime: Long) : Serializable{
        val time: Long
            get() = dismissedTime

        val passId: Int
            get() = passHash

    }

    fun hideAll() {
        // The range 0..9 is inclusive, so this hides the ten IDs 1000 to 1009.
        for (i in 0 .. 9) {
            hideNotification(i + 1000)
        }
    }

    override fun buildNotification(notificationBuilder: NotificationCompat.Builder, title: String?, text: String?, icon: Bitmap?): Notification {
        return buildBigTextNotification(notificationBuilder, title, text)
    }
}
