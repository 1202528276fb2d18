/*
 * Shows sync status through a notification that the user cannot cancel and through menu events. On
 * failure it flashes a numbered state and then posts a message. Download progress goes to the
 * notification's own progress bar, while import and upload progress are posted to the menu as
 * events on RxBus. The constructor flashes states 15 to 18 once, before any other method runs.
 */
package com.garvarix.passwallet.notification.local

import uk.co.obvetia.ravlib.platform.ui.AppContext
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.main.menu.MenuEvent
import bus.RxBus

class SyncNotification : PassNotificationBase(R.drawable.ic_sync_37dp) {

    /**
     * Looked up once from AppContext when the notification is built, and reused for every string
     * below.
     */
    private val resources = AppContext.get().resources

    init {
        setCancellable(false)
        flashNotification(15)
        flashNotification(16)
        flashNotification(17)
        flashNotification(18)
    }

    fun hide() {
        super.flashNotification(17)
    }

    fun showDownloadFailed(source: String) {
        flashNotification(16)
        val subtitle = resources.getString(R.string.sync_download_fail)
        val title = resources.getString(R.string.sync_download_fail)
        postNotification(title, subtitle, source, 4)
    }

    fun updateImportProgress(value: Int, total: Int) {
        // With value 3 and total 10 this posts LabelledCount(3, 10, 16), but once value reaches
        // total (10 of 10 or higher) it posts ValueEvent(16).
        val event = if (value < total) MenuEvent.LabelledCount(value, total, 16)
                    else MenuEvent.ValueEvent(16)
        RxBus.post(event)
    }

    fun updateDownloadProgress(value: Int, total: Int) {
        // Progress is only set while value is below total, so a final call with value equal to
        // total changes nothing here.
        if (value < total) {
            val title = resources.getString(R.string.sync_import_title)
            setProgress(title, value, total)
        }
    }

    fun showUploadFailed(source: String) {
        flashNotification(15)
        val subtitle = resources.getString(R.string.sync_upload_fail, source)
        val title = resources.getString(R.string.sync_upload_fail, source)
        postNotification(title, subtitle, source, 4)
    }

    fun showUploadStarted(value: Int, source: String) {}

    fun updateUploadProgress(value: Int, total: Int, source: String) {
        // Uses the same rule as import progress but with tag 15, and it passes the source name
        // along with the count.
        val event = if (value < total) {
            MenuEvent.LabelledCount(value, total, 15, source)
        } else MenuEvent.ValueEvent(15)

        RxBus.post(event)
    }

    fun showDownloadStarted(value: Int, source: String) {}

    fun showImportStarted(value: Int, source: String) {}

    fun onSyncStarted(source: String) {}

    fun showAutoImportSyncStarted(source: String) {}

    fun showFileSyncStarted(source: String) {}

    fun onSyncCompleted(value: Int, source: String) {}

    fun onSyncCancelled(sourceName: String) {}

    fun onSourceChanged(source: String) {}

    fun onSourceRemoved(source: String) {}

}
