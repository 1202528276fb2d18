package com.garvarix.passwallet.notification.local

import uk.co.obvetia.ravlib.platform.ui.AppContext
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.main.menu.MenuEvent
import q1.PassNotifier

class SyncNotification : PassNotificationBase(R.drawable.ic_sync_37dp) {

    private val resources = AppContext.get().resources

    init {
        setCancellable(false)
        flashNotification(15)
        flashNotification(16)
        flashNotification(17)
        flashNotification(18)
    }

    fun dismissDownloadNotification() {
        super.flashNotification(17)
    }

    fun notifyDownloadFailed(source: String) {
        flashNotification(16)
        val subtitle = resources.getString(R.string.sync_download_fail)
        val title = resources.getString(R.string.sync_download_fail)
        postNotification(title, subtitle, source, 4)
    }

    fun notifyImportProgress(value: Int, total: Int) {
        val event = if (value < total) MenuEvent.LabelledCount(value, total, 16)
                    else MenuEvent.ValueEvent(16)
        PassNotifier.notify(event)
    }

    fun showImportTitle(value: Int, total: Int) {
        if (value < total) {
            val title = resources.getString(R.string.sync_import_title)
            setProgress(title, value)
        }
    }

    fun notifyUploadFailed(source: String) {
        flashNotification(15)
        val subtitle = resources.getString(R.string.sync_upload_fail, source)
        val title = resources.getString(R.string.sync_upload_fail, source)
        postNotification(title, subtitle, source, 4)
    }

    fun onUploadStarted(value: Int, source: String) {}

    fun notifyUploadProgress(value: Int, total: Int, source: String) {
        val event = if (value < total) {
            MenuEvent.LabelledCount(value, total, 15, source)
        } else MenuEvent.ValueEvent(15)

        PassNotifier.notify(event)
    }

    fun onDownloadStarted(value: Int, source: String) {}

    fun onSyncCompleted(value: Int, source: String) {}

    fun onSyncCancelled(sourceName: String) {}

    fun onSourceChanged(source: String) {}

    fun onSourceRemoved(source: String) {}

}
