/*
 * Relays pass-update progress to RxBus as MenuEvent posts, each with the value 16. It posts a
 * LabelledCount while current is below total, and a ValueEvent once current reaches total or the
 * update completes. Per-pass detail and the completion result are dropped.
 */
package update

import app.listener.PassUpdateProgressListener
import bus.RxBus
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.ui.main.menu.MenuEvent

class EventSink : PassUpdateProgressListener {

    override fun onProgressUpdate(current: Int, total: Int) {
        RxBus.post(
            if (current < total) MenuEvent.LabelledCount(current, total, 16)
            else MenuEvent.ValueEvent(16)
        )
    }

    override fun onProgressDetail(name: String?, pass: Pass?) {
    }

    override fun onUpdateComplete(result: Int) {
        RxBus.post(MenuEvent.ValueEvent(16))
    }
}
