/*
 * Asks the given NotificationManagerCompat whether the user allows this app's notifications.
 */
package com.garvarix.passwallet.utils

import androidx.core.app.NotificationManagerCompat

object NotificationUtils {
    fun areNotificationsEnabled(manager: NotificationManagerCompat): Boolean = manager.areNotificationsEnabled()
}
