/*
 * A single process-wide object that drives the pass list's card animations and caches front images
 * by type code. animate and animateOut turn each view's target into a step function of a 0..1
 * fraction. run plays all of those steps on one ValueAnimator, or applies their end state at once.
 * Running animators are tracked so cancelAll can stop them without firing their end actions. The
 * recycler and position saved by animate are later used to find list cards for the details pages.
 * The fields are unsynchronized and the steps change views, so calls belong on the UI thread.
 */
package com.garvarix.passwallet.ui.list

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder

/** The card animations of the pass list: opening and closing the details, moving and removing cards. */
object PassListAnimations {

    enum class AnimDirection {
        PASS_DETAILS_APPEAR,
        PASS_DETAILS_DISAPPEAR
    }

    private const val DURATION = 300L
    private const val FAST_DURATION = 150L

    /**
     * When false, run jumps every step to its end and calls the end action at once.
     */
    var animationsEnabled = true

    /**
     * Set from outside and returned by calculateMetrics; it is (0, 0) until setItemSize is called.
     */
    private var itemSize = Pair(0, 0)
    /**
     * A one-shot flag: animate reads it and resets it, while animateOut reads it without
     * resetting.
     */
    private var fastClose = false
    private var recyclerView: RecyclerView? = null
    private var openedPosition = 0
    private val running = mutableListOf<ValueAnimator>()
    /**
     * Front images keyed by pass typeCode. loadFrontImage fills it; updatePass, removePass,
     * cleared Glide loads and cancelAll remove entries.
     */
    private val frontImages = HashMap<Int, Drawable>()

    fun setItemSize(size: Pair<Int, Int>) {
        itemSize = size
    }

    /** Size of a pass in the details pager: the size of a card of the list. */
    fun calculateMetrics(): Pair<Int, Int> = itemSize

    fun setFastClose(fast: Boolean) {
        fastClose = fast
    }

    fun cancelAll() {
        // Cancels a copy of the list, because cancel calls onAnimationEnd, which removes the
        // animator from running during the loop.
        running.toList().forEach { it.cancel() }
        running.clear()
        frontImages.clear()
    }

    fun prepareRecycler(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // Removes RecyclerView's own item animator, so item changes are not animated on top of the
        // manual translations made here.
        recyclerView.itemAnimator = null
    }

    fun updatePass(pass: SdkPass) {
        // Dropping the cached image makes the next loadFrontImage fetch it again through Glide.
        frontImages.remove(pass.typeCode)
    }

    fun removePass(pass: SdkPass) {
        frontImages.remove(pass.typeCode)
    }

    /** Moves the card at [position] to [paddingBottom] from the top and the other cards out of the screen, or back. */
    fun animate(
        recyclerView: RecyclerView,
        requestManager: RequestManager,
        position: Int,
        direction: AnimDirection,
        paddingBottom: Int,
        compact: Boolean,
        endAction: () -> Unit
    ) {
        this.recyclerView = recyclerView
        openedPosition = position
        val appear = direction == AnimDirection.PASS_DETAILS_APPEAR
        // Only attached child views are animated; items scrolled off screen have no view and are
        // left untouched.
        val views = (0 until recyclerView.childCount).mapNotNull { recyclerView.getChildAt(it) }
        val targets = views.map { view ->
            val adapterPosition = recyclerView.getChildAdapterPosition(view)
            // On appear, the chosen card moves so its top lands at paddingBottom, cards above move
            // up to just past the top edge, and cards below move down to the bottom edge. E.g.
            // with paddingBottom 40, a card at top 500 moves by -460, a card above with bottom 300
            // moves by -300, and a card below at top 900 in an 1800-high list moves by 900. On
            // disappear, every card returns to 0.
            val translation = when {
                !appear -> 0f
                adapterPosition == position -> (paddingBottom - view.top).toFloat()
                adapterPosition < position -> -view.bottom.toFloat()
                else -> (recyclerView.height - view.top).toFloat()
            }
            // On appear every other card fades out; on disappear every card fades back to full
            // opacity.
            val alpha = if (!appear || adapterPosition == position) 1f else 0f
            Triple(view, translation, alpha)
        }
        val duration = if (fastClose) FAST_DURATION else DURATION
        fastClose = false
        run(duration, targets.map { (view, translation, alpha) ->
            val startTranslation = view.translationY
            val startAlpha = view.alpha
            val step: (Float) -> Unit = { fraction ->
                view.translationY = startTranslation + (translation - startTranslation) * fraction
                view.alpha = startAlpha + (alpha - startAlpha) * fraction
                view.scaleX = 1f
                view.scaleY = 1f
            }
            step
        }, endAction)
    }

    /** Slides the cards at the given positions out of the list (moved to the other list). */
    fun animateMove(recyclerView: RecyclerView, itemCount: Int, positions: Map<Int, Boolean>, endAction: () -> Unit) {
        animateOut(recyclerView, positions, true, endAction)
    }

    /** Fades the cards at the given positions out of the list (deleted). */
    fun animateRemove(recyclerView: RecyclerView, itemCount: Int, positions: Map<Int, Boolean>, endAction: () -> Unit) {
        animateOut(recyclerView, positions, false, endAction)
    }

    private fun animateOut(recyclerView: RecyclerView, positions: Map<Int, Boolean>, sideways: Boolean, endAction: () -> Unit) {
        // Positions without a bound view holder are skipped, so only visible cards animate, and
        // endAction still runs once.
        val views = positions.keys.mapNotNull { recyclerView.findViewHolderForAdapterPosition(it)?.itemView }
        val width = recyclerView.width.toFloat()
        // A move slides each card right by the full list width; a removal fades it to transparent.
        run(if (fastClose) FAST_DURATION else DURATION, views.map { view ->
            val step: (Float) -> Unit = { fraction ->
                if (sideways) view.translationX = width * fraction else view.alpha = 1f - fraction
            }
            step
        }) {
            // endAction runs before the views are reset, and the reset then clears translation and
            // alpha; both happen only if the animator was not cancelled.
            endAction()
            views.forEach { view ->
                view.translationX = 0f
                view.translationY = 0f
                view.alpha = 1f
            }
        }
    }

    private fun run(duration: Long, steps: List<(Float) -> Unit>, endAction: () -> Unit) {
        // With animations off or nothing to animate, every step jumps to fraction 1 and endAction
        // runs before run returns.
        if (!animationsEnabled || steps.isEmpty()) {
            steps.forEach { it(1f) }
            endAction()
            return
        }
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration)
        // Every frame passes the same fraction to all steps, so all cards move in step.
        animator.addUpdateListener { value -> steps.forEach { it(value.animatedFraction) } }
        animator.addListener(object : AnimatorListenerAdapter() {
            // cancel also triggers onAnimationEnd; this flag makes a cancelled animator skip
            // endAction while it still leaves the running list.
            private var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                running.remove(animator)
                if (!canceled) endAction()
            }
        })
        // Tracked before start, so cancelAll can reach it from the first frame.
        running.add(animator)
        animator.start()
    }

    /** Loads the front image of [pass] (kept for the details view), then runs [onLoaded]. */
    fun loadPassImages(requestManager: RequestManager, pass: SdkPass, onLoaded: () -> Unit) {
        // onLoaded runs on a cache hit, a successful load and a failed load alike, and the
        // drawable is ignored.
        loadFrontImage(requestManager, pass) { onLoaded() }
    }

    fun loadFrontImage(requestManager: RequestManager, pass: SdkPass, onLoaded: (Drawable?) -> Unit) {
        // A cached drawable is answered synchronously, without a Glide request.
        frontImages[pass.typeCode]?.let {
            onLoaded(it)
            return
        }
        // The cache signature joins the serial number and the update date, so a pass with a new
        // update date gets a new cache key and a fresh load.
        requestManager
            .load(pass.imageKey)
            .signature(ObjectKey("${pass.serialNumber}${pass.pass.dateUpdated}"))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    // A failure is reported as null, and returning true stops Glide from also
                    // calling the target's failure method.
                    onLoaded(null)
                    return true
                }

                // Returning false lets Glide pass the drawable on to the target below, which
                // caches it.
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean = false
            })
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    frontImages[pass.typeCode] = resource
                    onLoaded(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // Glide may reuse a cleared resource, so its drawable must leave the cache
                    // here.
                    frontImages.remove(pass.typeCode)
                }
            })
    }

    /** Reloads the list card behind the details page [page] of the opened group. */
    fun loadDetailsImage(requestManager: RequestManager, page: Int) {
        (recyclerView?.findViewHolderForAdapterPosition(openedPosition - page) as? PassListViewHolder)?.reloadImage()
    }

    /**
     * Finds the same card as loadDetailsImage, at openedPosition minus page (e.g. 5 - 2 = 3), and
     * asks it to load its image if inactive; nothing happens if that card is not bound.
     */
    fun preloadImages(requestManager: RequestManager, page: Int) {
        (recyclerView?.findViewHolderForAdapterPosition(openedPosition - page) as? PassListViewHolder)?.loadImageIfInactive(true)
    }
}
