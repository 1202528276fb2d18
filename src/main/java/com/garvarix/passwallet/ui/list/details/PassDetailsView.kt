/*
 * Shows the expanded detail screen for one wallet pass. It has a front image, a back side rendered
 * as HTML in a WebView, tag chips, associated-app rows, push and notification toggles, eligibility
 * info and a seat-map button. The host calls setViewSize first, then bindPass. bindPass fills
 * every section, and when the pass has not changed it skips reloading images and the boarding-pass
 * checks. The view never acts on user input itself: each tap or toggle becomes an Action that
 * dispatchAction hands to actionCallback together with the bound pass. A bus subscription lives
 * from inflation or attach until detach, and it hides the seat button when the seat-map dialog
 * reports that no seat map exists.
 */
package com.garvarix.passwallet.ui.list.details

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.AssociatedAppsItem
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.data.pass.AssociatedAppsFinder
import com.garvarix.passwallet.data.panorama.PanoramaRepository
import com.garvarix.passwallet.data.partners.EligibilityManager
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.list.PassListAnimations
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.seatmap.CheckFlightDialogFragment
import com.garvarix.passwallet.utils.dpToPx
import com.garvarix.passwallet.utils.getAppLabel
import com.garvarix.passwallet.utils.inflate
import com.garvarix.passwallet.utils.isVisible
import com.garvarix.passwallet.utils.launchAssociatedApp
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import com.garvarix.passwallet.utils.setSize
import com.garvarix.passwallet.utils.setVisibleOrInvisible
import com.garvarix.passwallet.utils.setWidth
import com.bumptech.glide.RequestManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import app.logging.CrashReporter
import barcode.BarcodeEncoder
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotterknife.bindView

class PassDetailsView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * User intents reported to actionCallback; the view only reports them, and the host decides
     * what each one does.
     */
    enum class Action {
        Item,
        Barcode,
        Seat,
        Push,
        Notification,
        Eligible,
        AddTag,
        EditPass,
        Seatmap
    }

    /**
     * Public so the host can animate or measure the front card; its click callbacks are wired in
     * onFinishInflate.
     */
    val frontImageView: PassDetailsImageView by bindView(R.id.details_front_image_view)
    val parentScrollView: NestedScrollView by bindView(R.id.parent_scroll_view)
    private val pushContainer: ViewGroup by bindView(R.id.layout_push)
    private val eligibilityInfoContainer: ViewGroup by bindView(R.id.eligibilityInfo)
    private val placeholder: View by bindView(R.id.placeholder)
    private val eligibilityInfoLabel: TextView by bindView(R.id.eligibilityInfoLabel)
    private val pushUpdatesSwitch: SwitchCompat by bindView(R.id.toggle_push)
    private val pushUpdatesTextView: TextView by bindView(R.id.label_push)
    private val corruptedTextView: TextView by bindView(R.id.details_corrupted)
    private val arrowView: ViewGroup by bindView(R.id.details_front_arrow)
    private val notificationsContainer: ViewGroup by bindView(R.id.layout_notifications)
    private val notificationsSwitch: SwitchCompat by bindView(R.id.toggle_notifications)
    private val associatedContainer: LinearLayout by bindView(R.id.layout_associated)
    private val notificationTitleTextView: TextView by bindView(R.id.label_notifications)
    private val notificationTextView: TextView by bindView(R.id.label_notifications_description)
    private val backWebView: WebView by bindView(R.id.details_back_text_view)
    private val dividerView: View by bindView(R.id.app_list_spacer)
    private val bottomContainer: LinearLayout by bindView(R.id.bottom_container)
    private val backPhotoImageView: ImageView by bindView(R.id.details_back_photo_image_view)
    private val frontPhotoImageView: ImageView by bindView(R.id.details_front_photo_image_view)
    private val tagsGroup: ChipGroup by bindView(R.id.details_tags_group)
    private val showMySeatButton: LinearLayout by bindView(R.id.show_seatmap)
    private val flipView: EasyFlipView by bindView(R.id.details_flip_view)

    /**
     * Reset to false whenever a different or forced pass is bound, and set true once HTML has been
     * handed to the WebView.
     */
    private var webViewLoaded = false

    /**
     * The pass currently bound; dispatchAction and the listeners do nothing while it is null.
     */
    var pass: SdkPass? = null
        private set

    /**
     * Width and height in pixels from setViewSize. While it is null, bindPass skips image scaling
     * and eligibility, and bindPhotos returns early.
     */
    private var viewSize: Pair<Int, Int>? = null

    private var htmlText: String? = null
    /**
     * Supplied by the host; the push switch stays disabled unless this is true, whatever the pass
     * supports.
     */
    var pushEnabled = false
    var actionCallback: ((pass: SdkPass, action: Action) -> Unit)? = null

    /**
     * Holds the in-flight back-text job so a newer loadDescription can cancel it before its result
     * overwrites the WebView.
     */
    var disposable: Disposable? = null
    private var seatmapDisposable: Disposable? = null
    /**
     * Selects colours through themeBackgroundColor and isDarkTheme. The default of 12 lies outside
     * both ranges, so it counts as dark with a black background.
     */
    var themeId = 12

    /**
     * Must run before bindPass for the scaling block there to apply. The front image is sized to
     * exactly width by height.
     */
    fun setViewSize(size: Pair<Int, Int>) {
        setWidth(size.first)
        frontImageView.setSize(size.first, size.second)
        viewSize = size
    }

    /**
     * Writes the toggle state straight into the pass model, then reports Push. bindPass detaches
     * this listener while it sets the initial state, so binding never fires it.
     */
    private val pushListener = CompoundButton.OnCheckedChangeListener { _, check ->
        pass?.run {
            pass.isPushEnabled = check
            dispatchAction(Action.Push)
        }
    }

    /**
     * The model stores the inverse flag, so a checked switch clears the disabled state before
     * Notification is reported.
     */
    private val notificationsListener = CompoundButton.OnCheckedChangeListener { _, check ->
        pass?.run {
            pass.setNotificationsDisabled(!check)
            dispatchAction(Action.Notification)
        }
    }

    /**
     * Binds or rebinds a pass. forceMode makes an equal pass count as new, which resets the
     * WebView state, but images and photos are reloaded only when sameItem is false.
     */
    fun bindPass(sdkPass: SdkPass, requestManager: RequestManager, forceMode: Boolean = false) {
        // Only this pass type id reveals the edit button; it is never hidden again here, so a
        // reused view keeps it visible for later passes.
        val isGeneric = sdkPass.passTypeId == "com.passwallet.generic"

        if (isGeneric) {
            findViewById<Button>(R.id.edit_pass)!!.isVisible = true
            findViewById<Button>(R.id.edit_pass)!!.setOnClickListener { dispatchAction(Action.EditPass) }
        }

        applyThemeColors()

        // Compared before this.pass is replaced. The early return further down uses it to avoid
        // re-running the image load, the photo load and the boarding-pass checks.
        val sameItem = this.pass == sdkPass && !forceMode

        if (!sameItem) {
            webViewLoaded = false
            backWebView.isVisible = false
        }

        // A different pass slides the bottom section up from 65 dp below and reveals the back
        // WebView only when that animation ends. The same pass, even when forced, shows it at
        // once.
        if (this.pass != sdkPass) {
            bottomContainer.translationY = context.dpToPx(65)
            bottomContainer.animate().translationY(0f).withEndAction {
                placeholder.isVisible = false
                backWebView.isVisible = true
            }
        } else {
            backWebView.isVisible = true
        }
        this.pass = sdkPass
        setupAssociated(sdkPass)
        // Starts the asynchronous back-text render; the WebView is filled later on the main
        // thread.
        loadDescription(sdkPass)

        // Chips are rebuilt from scratch: one chip per stored tag, or a single add chip when the
        // pass has none.
        tagsGroup.removeAllViews()
        val tags = TagsManager.getTagsForPass(sdkPass.pass.computeHash())
        if (tags.isNotEmpty()) {
            tags.forEach {
                addTagChip(it)
            }
        } else {
            addAddCategoryChip()
        }
        showMySeatButton.setOnClickListener { dispatchAction(Action.Seatmap) }

        // The scale factor is the view width in pixels. Bounds, seat area and content rectangle
        // are stored in units that this factor scales to the on-screen image.
        viewSize?.let { size ->
            val factor = size.first.toFloat()

            frontImageView.scaleRect(sdkPass.bounds, factor)
            frontImageView.pass = sdkPass.pass
            frontImageView.outlineProvider = FrontImageOutlineProvider()
            frontImageView.elevation = 8f
            frontImageView.setScaledSeatRect(sdkPass.touchArea, factor)
            frontImageView.setPassBackgroundColor(sdkPass.pass.backgroundColor)

            // A strip rectangle is passed when the pass itself can show a panorama or the
            // repository marks it as a panorama pass. Otherwise null clears any previous content
            // rect.
            val rect = when {
                sdkPass.canShowPanorama() -> sdkPass.stripBounds
                PassWalletApplication.instance.panoramaRepository.isPanoramaPass(sdkPass.pass) -> sdkPass.stripBounds
                else -> null
            }
            frontImageView.setScaledContentRect(rect, factor)

            if (PassListFragment.isValidPassId(sdkPass.updateTime)) {
                showEligibility()
            } else {
                hideEligibility()
            }
        }

        arrowView.setOnClickListener { scrollToImage() }

        // Archived passes hide both toggle rows; live passes get their visibility and enabled
        // state recomputed on every bind.
        if (!sdkPass.isArchived) {
            //push updates
            pushContainer.isVisible =
                sdkPass.pass.isPushSupported && !sdkPass.pass.webServiceUrl.isNullOrEmpty()

            val isGoogleStore =
                PassStore.getStoreTypeFromPass(sdkPass.pass) == 1
            // The listener is removed before isChecked is set, otherwise restoring the stored
            // state would trigger pushListener and report a Push action nobody made.
            pushUpdatesSwitch.setOnCheckedChangeListener(null)
            pushUpdatesSwitch.isEnabled =
                isGoogleStore && sdkPass.pass.isPushSupported && pushEnabled
            pushUpdatesSwitch.isChecked = sdkPass.pass.isPushEnabled
            pushUpdatesSwitch.setOnCheckedChangeListener(pushListener)

            //notificationsSwitch
            notificationsContainer.isVisible =
                sdkPass.pass.hasContent() && !sdkPass.pass.webServiceUrl.isNullOrEmpty()
            // Same detach-then-restore pattern as the push switch, so binding does not report
            // Notification.
            notificationsSwitch.setOnCheckedChangeListener(null)
            notificationsSwitch.isEnabled =
                Settings.getInstance().isShowNearestPass && isGoogleStore
            notificationsSwitch.isChecked = sdkPass.pass.isNotificationsEnabled
            notificationsSwitch.setOnCheckedChangeListener(notificationsListener)

            //colors background
            notificationsContainer.setBackgroundColor(
                context.theme.resolveThemeAttributeData(R.attr.appBackgroundColor)
            )
            pushContainer.setBackgroundColor(
                context.theme.resolveThemeAttributeData(R.attr.appBackgroundColor)
            )
            //setup notification description
            notificationTextView.setText(
                if (Settings.getInstance().isShowNearestPass)
                    R.string.settings_show_nearest_pass_desc2
                else
                    R.string.settings_show_nearest_pass_disabled
            )

        } else {
            pushContainer.isVisible = false
            notificationsContainer.isVisible = false
        }

        // For an unchanged pass, everything from here on is already in place from the previous
        // bind.
        if (sameItem) {
            return
        }
        // Kept invisible rather than gone, so the layout keeps its space until the drawable
        // arrives.
        frontImageView.setVisibleOrInvisible(false)

        PassListAnimations.loadFrontImage(requestManager, sdkPass) { drawable ->
            if (drawable == null) {
                corruptedTextView.setTextColor(if (isDarkTheme()) Color.WHITE else Color.BLACK)
                corruptedTextView.isVisible = true
                return@loadFrontImage
            }

            frontImageView.setVisibleOrInvisible(true)
            frontImageView.setImageDrawable(drawable)
        }
        bindPhotos(sdkPass, requestManager)

        // Boarding passes only: a seat map check is started, and the seat button is shown unless
        // the stored seat map url equals the no-seatmap key.
        if (sdkPass.passType == SdkPass.PassType.BoardingPass) {
            PassWalletApplication.instance.seatmapManager.preCheckSeatmap(pass!!.pass)
            if (pass!!.pass.seatmapUrl == CheckFlightDialogFragment.NO_SEATMAP_KEY) {
                showMySeatButton.visibility = View.GONE
            } else {
                showMySeatButton.visibility = View.VISIBLE
            }
            // Hides the seat button when the barcode message cannot be encoded, either through a
            // null result or a thrown exception. This check can hide a button that the url check
            // just showed.
            try {
                val encoder = BarcodeEncoder(sdkPass.pass.barcodeMessage, 2048)
                encoder.encode()

                if (encoder.result == null) {
                    showMySeatButton.visibility = View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showMySeatButton.visibility = View.GONE
            }
        }

    }

    /**
     * Loads user photos for the back and front when their paths exist. Each target is size.first
     * wide, and its height is the width times the fixed factor, so a 1000 px width gives 630 px.
     * Each image is centre-cropped with 40 px rounded corners.
     */
    fun bindPhotos(pass: SdkPass, requestManager: RequestManager) {
        val size = viewSize ?: return

        // Hidden first so a reused view does not keep the previous pass's photo when the new pass
        // has no path.
        backPhotoImageView.isVisible = false
        if (pass.pass.backBitmapPath != null) {
            backPhotoImageView.isVisible = true
            requestManager.load(pass.pass.backBitmapPath)
                .override(size.first, (size.first * 0.63084114f).toInt())
                .centerCrop()
                .apply(RequestOptions.bitmapTransform(RoundedCorners(40)))
                .into(backPhotoImageView)
        }
        frontPhotoImageView.isVisible = false
        if (pass.pass.frontBitmapPath != null) {
            frontPhotoImageView.isVisible = true
            requestManager.load(pass.pass.frontBitmapPath)
                .override(size.first, (size.first * 0.63084114f).toInt())
                .centerCrop()
                .apply(RequestOptions.bitmapTransform(RoundedCorners(40)))
                .into(frontPhotoImageView)
        }
    }

    /**
     * Builds the back-side HTML on the io scheduler using the current theme's darkness and
     * background, then loads it on the main thread. An error leaves the WebView content unchanged.
     */
    fun loadDescription(sdkPass: SdkPass) {
        // Cancels the previous job, so switching passes quickly cannot show the older pass's text.
        disposable?.dispose()
        disposable = Single.fromCallable<String> { sdkPass.getFieldText(true, isDarkTheme(), themeBackgroundColor()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text, error ->
                if (error == null) {
                    // Cleared and then set again by loadHtml right after, so the flag stays true
                    // only once HTML has actually been submitted.
                    webViewLoaded = false
                    htmlText = text
                    loadHtml(text)
                    Log.v("webviewL", "load")
                }
                // Clears the reference once the job is done, so the next call's dispose call finds
                // nothing to cancel.
                disposable?.dispose()
                disposable = null
            }
    }

    fun hideEligibility() {
        frontImageView.eligible = false
        eligibilityInfoContainer.isVisible = false
    }

    /**
     * Maps themeId to the colour given to the HTML renderer: ids 0 to 5 get one colour, 6 to 11
     * another, and anything else black.
     */
    fun themeBackgroundColor(): Int {
        return when (themeId) {
            0, 1, 2, 3, 4, 5,
            -> Color.parseColor("#FF272f42")

            6, 7, 8, 9, 10, 11,
            -> Color.parseColor("#FFf9fafc")

            else -> Color.BLACK
        }
    }

    /**
     * Only ids 6 to 11 count as light, so for example id 3, id 12 and negative ids all count as
     * dark.
     */
    fun isDarkTheme(): Boolean {
        return when (themeId) {
            6, 7, 8, 9, 10, 11,
            -> false

            else -> true
        }
    }

    /**
     * The asset base URL lets relative references in the HTML resolve against the app's asset
     * folder. JavaScript is disabled in onFinishInflate.
     */
    fun loadHtml(html: String) {
        backWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        webViewLoaded = true
    }

    /**
     * Used for every link tap in the back WebView. A relative link resolves against the asset
     * base, so that prefix is swapped for an http scheme before an external viewer is asked to
     * open it.
     */
    fun openUri(context: Context, uri: Uri) {
        try {
            var urlWebView = uri.toString()
            if (urlWebView.startsWith("file:///android_asset/")) {
                urlWebView = urlWebView.replace("file:///android_asset/", "http://")
            }
            val linkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlWebView))
            // Starts nothing when no activity can handle the intent. Any exception is reported
            // rather than thrown, so a bad link cannot crash the view.
            if (linkIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(linkIntent)
            }
        } catch (e: Exception) {
            CrashReporter.exception(e)
        }
    }

    /**
     * Single exit point for user actions. It does nothing if no pass is bound or no callback is
     * set.
     */
    fun dispatchAction(action: Action) {
        pass?.let { p ->
            actionCallback?.let {
                it.invoke(p, action)
            }
        }
    }

    fun flip() {
        flipView.flipTheView()
    }

    /**
     * Scrolls to 70 percent of the front image height; for a 1000 px image the target is y = 700.
     */
    fun scrollToImage() {
        parentScrollView.smoothScrollTo(0, (frontImageView.height * 0.7).toInt())
    }

    /**
     * Reapplied on every bindPass, so a themeId change takes effect on the next bind. Only the
     * text and divider colours depend on isDarkTheme here.
     */
    fun applyThemeColors() {
        backWebView.setBackgroundColor(
            context.theme.resolveThemeAttributeData(R.attr.appBackgroundColor)
        )
        pushUpdatesTextView.setTextColor(if (isDarkTheme()) Color.WHITE else Color.BLACK)
        dividerView.setBackgroundColor(
            if (isDarkTheme()) Color.BLACK else Color.parseColor("#ffE0E0E0")
        )
        pushUpdatesTextView.setTextColor(if (isDarkTheme()) Color.WHITE else Color.BLACK)
        notificationTextView.setTextColor(
            if (isDarkTheme()) Color.LTGRAY else Color.parseColor("#ff404040")
        )
        notificationTitleTextView.setTextColor(if (isDarkTheme()) Color.WHITE else Color.BLACK)

    }

    /**
     * Marks the front image as eligible, but the info row is shown only when the manager returns
     * text for the pass. Otherwise the row keeps its previous visibility.
     */
    fun showEligibility() {
        frontImageView.eligible = true
        pass?.let {
            pass?.pass?.run {
                EligibilityManager.notificationText(context, this)?.let {
                    eligibilityInfoContainer.isVisible = true
                    // The text is wrapped in an anchor so it renders as a link. The blue link
                    // colour is set in onFinishInflate, and taps go through the container's click
                    // listener.
                    val htmlString = "<a href=\"\">$it</a>"
                    eligibilityInfoLabel.text = Html.fromHtml(htmlString)
                }
            }
        }
    }

    /**
     * Clips the front image's shadow outline to its bottom 200 px. The outline is inset 2 dp on
     * the left and 1 dp on the right, with 40 px corners. For a 1000 px tall view it spans y 800
     * to 1000.
     */
    class FrontImageOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline) {
            view?.run {
                val cornerSize = 40f
                outline.setRoundRect(
                    context.dpToPx(2).toInt(),
                    height - 200,
                    width - context.dpToPx(1).toInt(),
                    height,
                    cornerSize,
                )
            }
        }
    }

    /**
     * Runs once after the layout is inflated, so bound child views are available here. It wires
     * every click path to dispatchAction and locks down the WebView.
     */
    @SuppressLint("CheckResult")
    override fun onFinishInflate() {
        super.onFinishInflate()
        pushContainer.isVisible = false

        frontImageView.barcodeClicked = { dispatchAction(Action.Barcode) }
        frontImageView.seatClicked = { dispatchAction(Action.Seat) }
        frontImageView.itemClicked = { dispatchAction(Action.Item) }
        frontImageView.eligibleClicked = { dispatchAction(Action.Eligible) }

        // Both overloads return true, so the WebView never navigates itself; every link is passed
        // to openUri instead.
        backWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                openUri(view.context, request.url)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                openUri(view.context, Uri.parse(url))
                return true
            }
        }
        backWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Disables initial focus and all zoom so the back text behaves like static content inside
        // the scroll view.
        with(backWebView.settings) {
            setNeedInitialFocus(false)
            javaScriptEnabled = false
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
        }
        findViewById<View>(R.id.add_tag)!!.setOnClickListener {
            pass?.let { p ->
                actionCallback?.invoke(p, Action.AddTag)
            }
        }
        eligibilityInfoContainer.setOnClickListener { dispatchAction(Action.Eligible) }
        eligibilityInfoLabel.setLinkTextColor(Color.BLUE)
        // Subscribes here as well as in onAttachedToWindow. The null check there prevents a second
        // subscription when the view is attached after inflation.
        subscribeSeatmapTarget()
    }

    /**
     * Listens on the app-wide bus for seat map results. Only the no-seatmap result acts: it hides
     * the button, observed on the main thread.
     */
    private fun subscribeSeatmapTarget() {
        // hide the seat button once the seatmap dialog reports that no seatmap exists
        seatmapDisposable = bus.RxBus.publisher
            .filter { it is CheckFlightDialogFragment.SeatmapTarget }
            .map { it as CheckFlightDialogFragment.SeatmapTarget }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it is CheckFlightDialogFragment.SeatmapTarget.NoSeatmapTarget) {
                    showMySeatButton.visibility = View.GONE
                }
            }
    }

    /**
     * Resubscribes after a detach has disposed the previous subscription, so a view reattached by
     * a list still reacts to seat map results.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (seatmapDisposable == null) subscribeSeatmapTarget()
    }

    /**
     * Disposes before the superclass call and nulls the reference, which is what lets
     * onAttachedToWindow subscribe again.
     */
    override fun onDetachedFromWindow() {
        seatmapDisposable?.dispose()
        seatmapDisposable = null
        super.onDetachedFromWindow()
    }

    /**
     * Adds one associated-app row to container. An empty or null package id adds nothing. An
     * installed app gets its own label, icon and an open action. Otherwise the row offers a store
     * link and uses the given name.
     */
    fun addAssociatedView(
        idGooglePlay: String?,
        name: String,
        pass: Pass,
        container: LinearLayout,
        isLastItem: Boolean
    ) {
        if (idGooglePlay.isNullOrEmpty()) return
        val itemView: View =
            container.inflate(R.layout.rear_associated_app_view)

        val iconImageView =
            itemView.findViewById<ImageView>(R.id.image_icon_associated)!!
        val iconImageStoreView =
            itemView.findViewById<ImageView>(R.id.image_icon_associated_store)!!
        val cardIconImageStoreView =
            itemView.findViewById<CardView>(R.id.image_icon_associated_store_card)!!
        val titleTextView =
            itemView.findViewById<TextView>(R.id.label_associated_name)!!
        val installButton =
            itemView.findViewById<TextView>(R.id.button_open_associated)!!
        // Rows are separated by an internal divider, which is hidden on the row flagged as last.
        val divider = itemView.findViewById<View>(R.id.associated_internal_divider)!!

        itemView.setBackgroundColor(
            context.theme.resolveThemeAttributeData(R.attr.appBackgroundColor)
        )
        titleTextView.setTextColor(if (isDarkTheme()) Color.WHITE else Color.BLACK)

        val isAppInstalled: Boolean =
            AssociatedAppsFinder.getInstance()
                .isInstalled(idGooglePlay)
        installButton.text =
            resources.getString(if (isAppInstalled) R.string.app_open else R.string.app_view)
        // Callers coming from the installed-packages path pass an empty name; the installed label
        // replaces it here.
        var realName = name
        if (isAppInstalled) {
            realName = getAppLabel(context, idGooglePlay)
        }
        titleTextView.text = realName
        divider.isVisible = !isLastItem

        if (isAppInstalled) {
            try {
                val pm: PackageManager = context.packageManager
                val appIcon = pm.getApplicationIcon(idGooglePlay)
                iconImageView.setImageDrawable(appIcon)
                iconImageView.visibility = View.VISIBLE
                iconImageStoreView.visibility = View.INVISIBLE
                cardIconImageStoreView.visibility = View.INVISIBLE
            } catch (ex: PackageManager.NameNotFoundException) {
                ex.printStackTrace()
            }

            installButton.setOnClickListener {
                val bundle = Bundle()
                // The pass's app launch url travels to the launched app in a bundle under this
                // key.
                bundle.putString("AppLaunchUrl", pass.appLaunchUrl)
                launchAssociatedApp(context, idGooglePlay, bundle)
            }
        } else {
            try {
                val pm: PackageManager = context.packageManager
                val appIcon = pm.getApplicationIcon("com.android.vending")
                iconImageStoreView.setImageDrawable(appIcon)
                iconImageStoreView.visibility = View.VISIBLE
                iconImageView.visibility = View.INVISIBLE
                cardIconImageStoreView.visibility = View.VISIBLE
                titleTextView.text = name
            } catch (ex: PackageManager.NameNotFoundException) {
                ex.printStackTrace()
            }
            // The referrer parameter is appended only when the pass has a non-empty app launch
            // url.
            val url = "market://details?id=$idGooglePlay" +
                    if (!pass.appLaunchUrl.isNullOrEmpty()) "&referrer=" + pass.appLaunchUrl else ""
            installButton.setOnClickListener {
                try {
                    // A failure to start the store intent, for example when nothing handles the
                    // market scheme, is caught and only printed.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        container.addView(itemView)
    }

    /**
     * Rebuilds the associated-apps section from scratch on every bind and hides it together with
     * its divider when the finder returns nothing.
     */
    private fun setupAssociated(pass: SdkPass) {
        val associatedApps: List<AssociatedAppsItem> =
            AssociatedAppsFinder.getInstance().getAssociatedApps(pass)
        associatedContainer.removeAllViews()
        if (associatedApps.isEmpty()) {
            associatedContainer.isVisible = false
            dividerView.isVisible = false
        } else {
            associatedContainer.isVisible = true
            dividerView.isVisible = true
            for (associatedApp in associatedApps) {
                val name = associatedApp.title
                val googleId = associatedApp.idGooglePlayOrEmpty
                // Items whose id matches this package, ignoring case, add no row and set the
                // container to hidden.
                if (!googleId.equals("io.walletpasses.android", ignoreCase = true)) {
                    val installedPackages =
                        AssociatedAppsFinder.getInstance().getInstalledPackageIds(associatedApp)
                    // When installed packages match the item, there is one row per package,
                    // flagged last only for the final package of the final item. Otherwise there
                    // is a single row using the store id and title.
                    if (installedPackages.size > 0) {
                        for (packageName in installedPackages) {
                            addAssociatedView(
                                packageName,
                                "",
                                pass.pass,
                                associatedContainer,
                                associatedApps.last() == associatedApp
                                        && installedPackages.last() == packageName
                            )
                        }
                    } else {
                        addAssociatedView(
                            googleId,
                            name,
                            pass.pass,
                            associatedContainer,
                            associatedApps.last() == associatedApp,
                        )
                    }
                } else associatedContainer.isVisible = false
            }
        }
    }

    /**
     * Tag chips are shown checked but not checkable, so tapping one only reports AddTag instead of
     * toggling state.
     */
    fun addTagChip(tag: TagsManager.Tag) {
        val chip = View.inflate(
            ContextThemeWrapper(context, R.style.Widget_App_Chip_Choice),
            R.layout.item_tag,
            null
        ) as Chip
        chip.run {
            text = tag.title
            setChecked(true)
            setClickable(true)
            setCheckable(false)
            isCloseIconVisible = false
            isCheckedIconVisible = false
            setOnClickListener {
                pass?.let { p ->
                    actionCallback?.invoke(p, Action.AddTag)
                }
            }
            tagsGroup.addView(chip)
        }
    }

    /**
     * Shown only when the pass has no tags. It uses the plain chip style with a 16 dp plus icon
     * and 8 dp start padding, and reports the same AddTag action as tag chips.
     */
    fun addAddCategoryChip() {
        val chip = View.inflate(
            ContextThemeWrapper(context, R.style.Widget_App_Chip),
            R.layout.item_tag,
            null
        ) as Chip
        chip.run {
            text = context.getString(R.string.add_catorgory)
            setChecked(true)
            setClickable(true)
            setCheckable(false)
            chipIconSize = context.dpToPx(16f)
            isChipIconVisible = true
            setChipIconResource(R.drawable.ic_plus)
            chipStartPadding = context.dpToPx(8f)
            setOnClickListener {
                pass?.let { p ->
                    actionCallback?.invoke(p, Action.AddTag)
                }
            }
            tagsGroup.addView(chip)
        }
    }
}
