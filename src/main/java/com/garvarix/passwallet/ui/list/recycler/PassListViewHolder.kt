/*
 * Holds one pass card in the pass list and loads its image through Glide. bind copies colour, type
 * and panorama bounds from the pass, then either shows a ready placeholder or starts a sized Glide
 * load. That load's listener marks the holder loaded and runs any callback left by runWhenLoaded.
 * Active or compact holders show imageKey and the others show listPath, while reloadImage and
 * loadImageIfInactive reload into the same view and keep the current drawable as placeholder. The
 * companion sizes the card from the screen width.
 */
package com.garvarix.passwallet.ui.list.recycler

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.data.panorama.PanoramaRepository
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.utils.ClickUtils
import com.garvarix.passwallet.utils.DisplayUtils
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey

class PassListViewHolder(
  val imageView: PassCardView,
  private val imageSize: Pair<Int, Int>,
  private var requestManager: RequestManager,
  private val itemClicked: (Int) -> Unit
) : RecyclerView.ViewHolder(imageView) {

  /** Is the Holder displaying a pass from the non-compact top list? */
  private var isActive = true
  /**
   * Compact holders load imageKey like active ones and are skipped by loadImageIfInactive.
   */
  private var isCompact = false

  /* Was the pass actually rendered */
  private var isLoaded = false
  /**
   * Holds the callback waiting for the current image. Only the latest one is kept, and it is
   * cleared after it runs.
   */
  private var pendingOnLoad: (() -> Unit)? = null

  /**
   * Runs onLoad at once if the image is already shown, or else stores it for the Glide listener in
   * bind to run.
   */
  fun runWhenLoaded(onLoad: () -> Unit) {
    if (isLoaded) {
      onLoad()
      pendingOnLoad = null
    } else {
      pendingOnLoad = onLoad
    }
  }

  /**
   * Clicks report adapterPosition, and only for passes whose needsRender() is true.
   */
  init {
    ClickUtils.setClickListener(imageView) {
      if (boundPass?.pass?.needsRender() == true) {
        itemClicked.invoke(adapterPosition)
      }
    }
  }

  /** The last pass the holder has been bound to */
  var boundPass: SdkPass? = null
    private set
  /**
   * Kept so that loadImageIfInactive can see whether the last bound item was a group member.
   */
  private var boundItem: ListItem? = null

  fun bind(item: ListItem, active: Boolean, compact: Boolean, placeholder: Drawable?) {
    val pass = item.pass
    boundItem = item
    // False only when the same pass is rebound with the same active state, in which case the old
    // image stays as the Glide placeholder and no blank frame shows.
    val changedBind = !(pass == boundPass && isActive == active)
    val contiguousNonActiveBind = item is ListPassGroup && item.isLastInGroup
    // Reset on every bind so that runWhenLoaded waits for this bind's image rather than a previous
    // one.
    isLoaded = false
    boundPass = pass
    isActive = active
    isCompact = compact

    // revision is used as the card colour, where -1 means none and falls back to white.
    imageView.setBackgroundColor(if (pass.revision != -1) pass.revision else Color.WHITE)
    imageView.configure(active, pass.passType)
    imageView.setPassBackgroundColor(pass.pass.labelColor)
    imageView.eligible = pass.updateTime != 0L
    updatePanoramaRect(pass)

    // no need to render the pass if it's not needed
    if (!pass.pass.needsRender()) {
      // isLoaded stays false on this path, so a runWhenLoaded callback is held until a later bind
      // loads an image.
      imageView.setImageDrawable(null)
      return
    }

    val uri =
      if (active || isCompact) pass.imageKey
      else pass.listPath
    // A different pass or active state clears the old image so that it is not shown under the new
    // pass while loading.
    if (changedBind) {
      imageView.setImageDrawable(null)
    }

    if (active && placeholder != null) {
      // a placeholder is available right away: cancel any pending Glide load and show it
      requestManager.clear(imageView)
      imageView.setImageDrawable(placeholder)
      isLoaded = true
      loadImageIfInactive()
    } else {
      // The signature joins serialNumber and dateUpdated, so a cached image is reused only until
      // the pass is updated. override decodes at the card size from calculateImageSize.
      requestManager
        .load(uri)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .signature(ObjectKey("${pass.serialNumber}${pass.pass.dateUpdated}"))
        .placeholder(if (changedBind) null else imageView.drawable)
        .dontAnimate()
        .override(imageSize.first, imageSize.second)
        .listener(object : RequestListener<Drawable> {
          // A failure also counts as loaded so that a waiting callback is not held forever.
          // Returning false lets Glide go on to update the target as usual.
          override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
          ): Boolean {
            isLoaded = true
            pendingOnLoad?.invoke()
            pendingOnLoad = null
            return false
          }

          // Returning false lets Glide set the drawable on imageView itself.
          override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
          ): Boolean {
            isLoaded = true
            pendingOnLoad?.invoke()
            pendingOnLoad = null
            return false
          }
        })
        .into(imageView)
    }
  }

  /**
   * Loads the full imageKey whatever the active state, without a size override or listener, so
   * isLoaded and pendingOnLoad are not touched.
   */
  fun reloadImage() {
    val pass = boundPass ?: return
    requestManager
      .load(pass.imageKey)
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      .signature(ObjectKey("${pass.serialNumber}${pass.pass.dateUpdated}"))
      .placeholder(imageView.drawable)
      .dontAnimate()
      .into(imageView)
  }

  /**
   * Only inactive, non-compact holders reload, using listPath and keeping the current drawable as
   * placeholder. Without a prior bind it returns early.
   */
  fun loadImageIfInactive(forceLoad: Boolean = false) {
    if (!isActive && !isCompact) {
      val pass = boundPass ?: return
      val item = boundItem ?: return
      val contiguousNonActiveBind = item is ListPassGroup && !item.isLastInGroup
      val url = pass.listPath
      requestManager
        .load(url)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .signature(ObjectKey("${pass.serialNumber}${pass.pass.dateUpdated}"))
        .placeholder(imageView.drawable)
        .dontAnimate()
        .into(imageView)
    }
  }

  /** Shows [drawable] directly, without going through Glide */
  fun setImage(drawable: Drawable) {
    // isLoaded is not changed, and a Glide load still running from bind may later replace this
    // drawable.
    imageView.setImageDrawable(drawable)
  }

  /**
   * Either panorama test yields the strip bounds, and otherwise no rect is used. The card width is
   * passed as the scale reference.
   */
  private fun updatePanoramaRect(item: SdkPass) {
    imageView.setScaledContentRect(
      when {
        item.canShowPanorama() -> {
          item.stripBounds
        }
        PassWalletApplication.instance.panoramaRepository.isPanoramaPass(item.pass) -> {
          item.stripBounds
        }
        else -> {
          null
        }
      },
      imageSize.first.toFloat()
    )
  }

  companion object {
    /** Calculates the image size of the pass. */
    fun calculateImageSize(context: Context, maxWidth: Int): Pair<Int, Int> {
      val width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 32)
      var imageWidth = width.toFloat()
      val passAspectRatio = 0.6804734f
      var imageHeight = (imageWidth / passAspectRatio).toInt()
      // maxWidth bounds the height. For example, a 1080 px screen at density 3 gives a width of
      // 984 and a height of 984 / 0.6804734 = 1446. With maxWidth 1200, the height becomes 1200 -
      // 15 = 1185 and the width 1185 * 0.6804734 = 806.
      if (imageHeight > maxWidth) {
        imageHeight = (maxWidth - DisplayUtils.dpToPx(context, 5)).toInt()
        imageWidth = imageHeight * passAspectRatio
      }
      return imageWidth.toInt() to imageHeight
    }

    @DrawableRes
    fun getPlaceholderRes(passType: SdkPass.PassType): Int = when (passType) {
      // Boarding passes, event tickets and coupons each get their own icon, and every other type
      // uses the generic one.
      SdkPass.PassType.BoardingPass -> R.drawable.icon_placeholder_plane
      SdkPass.PassType.EventTicket -> R.drawable.icon_placeholder_ticket
      SdkPass.PassType.Coupon -> R.drawable.icon_placeholder_coupon
      else -> R.drawable.icon_placeholder_pass
    }

    /**
     * Uses the same test as the branch in calculateImageSize, so it is true exactly when that
     * method would shrink the card to fit maxWidth.
     */
    fun exceedsMaxWidth(context: Context, maxWidth: Int): Boolean {
      val width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 32)
      val passAspectRatio = 0.6804734f
      val imageHeight = width / passAspectRatio
      return imageHeight.toInt() > maxWidth
    }
  }
}
