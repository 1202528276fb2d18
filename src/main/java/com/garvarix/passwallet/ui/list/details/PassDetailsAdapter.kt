/*
 * Supplies one PassDetailsView per entry of items, inflated from item_pass_details and sized to
 * imageSize. The theme and action callback are handed to each view only once, when its holder is
 * created. Every bind restores full opacity, recomputes the push flag and passes the pass together
 * with the shared RequestManager to bindPass.
 */
package com.garvarix.passwallet.ui.list.details

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.R
import com.garvarix.passwallet.notification.remote.PushEngine
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.list.recycler.ListItem
import com.garvarix.passwallet.utils.ViewUtils
import com.bumptech.glide.RequestManager
import app.push.PassPushManager

class PassDetailsAdapter(
    private var items: ListItem,
    private val requestManager: RequestManager,
    private val imageSize: Pair<Int, Int>,
    private val themeId: Int,
    private var actionCallback: ((SdkPass, PassDetailsView.Action) -> Unit)?
) : RecyclerView.Adapter<PassDetailsAdapter.PassDetailsViewHolder>() {

    override fun onBindViewHolder(holder: PassDetailsViewHolder, position: Int) =
        holder.bind(items[position], requestManager)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PassDetailsViewHolder {
        // The cast requires the layout's root to be a PassDetailsView, otherwise it throws
        // ClassCastException.
        val detailsView = ViewUtils.inflate(parent, R.layout.item_pass_details) as PassDetailsView
        detailsView.setViewSize(imageSize)
        return PassDetailsViewHolder(detailsView, themeId, actionCallback)
    }

    override fun getItemCount() = items.size

    class PassDetailsViewHolder(val detailsView: PassDetailsView, themeId: Int,
                                actionCallback: ((SdkPass, PassDetailsView.Action) -> Unit)?) :
        RecyclerView.ViewHolder(detailsView) {

        /**
         * These values are set only here, so reassigning actionCallback on the adapter later does
         * not reach holders that already exist.
         */
        init {
            detailsView.actionCallback = actionCallback
            detailsView.themeId = themeId
        }

        fun bind(item: SdkPass, requestManager: RequestManager) {
            // Opacity is reset on every bind so a recycled view starts fully opaque, whatever
            // alpha it was left with.
            detailsView.alpha = 1.0f
            // Push shows as enabled only when both checks pass, and both are read again on each
            // bind.
            detailsView.pushEnabled = PushEngine.isEnabled() && PassPushManager.isPushActive()
            detailsView.bindPass(item, requestManager)
        }
    }
}
