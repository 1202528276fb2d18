package com.garvarix.passwallet.notification.local

import android.app.Notification
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import com.garvarix.passwallet.R
import java.io.Serializable

class PassNearestNotification private constructor() : PassNotificationBase(R.drawable.noti_offer) {
    companion object NearestNotificationCompanion {

        private var instance : PassNearestNotification? = null

        fun getOrCreateInstance() : PassNearestNotification {
            return instance ?: PassNearestNotification()
                    .also {
                        instance = it
                    }
        }
    }

    class DismissedEntry(private val passHash: Int, private val dismissedTime: Long) : Serializable{
        val dismissedTime1: Long
            get() = dismissedTime

        val passHash1: Int
            get() = passHash

    }

    fun cancelNearestNotifications() {
        for (i in 0 .. 9) {
            hideNotification(i + 1000)
        }
    }

    override fun buildNotification(notificationBuilder: NotificationCompat.Builder, title: String?, text: String?, icon: Bitmap?): Notification {
        return buildBigTextNotification(notificationBuilder, title, text)
    }
}
