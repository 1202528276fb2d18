/*
 * Drives a wallet screen made of a vertical list of passes and a horizontal paging details view
 * for the tapped item, which sits in a bottom sheet, plus a bottom menu for the list and a details
 * menu for the opened pass. Passes come from PassRepository on an io thread and reach
 * PassListAdapter on the main thread, while repository change events and RxBus events update,
 * insert or open passes in place. Opening and closing go through toggleDetailedView, which fixes
 * selectedPosition and selectedItem and then calls showDetailsView or hideDetailsView; their
 * animation callbacks flip detailsOpened and run any queued action. Shared flags such as
 * listUpdating, detailsOpened, scrollTargetPosition and pendingOpenPassId keep list edits,
 * animations and open-by-id requests from overlapping. onViewCreated must set coordinatorLayout
 * and requestManager before setupFragment builds the adapters and listeners, and onPause and
 * onDestroyView tear the subscriptions down again.
 */
package com.garvarix.passwallet.ui.list

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import barcode.BarcodeFragment
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.common.PassImportRunnable
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.pass.ImportPassRepository
import com.garvarix.passwallet.data.pass.PassRepository
import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.data.panorama.PanoramaRepository
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.notification.remote.PushEngine
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.SortOrder
import com.garvarix.passwallet.ui.base.BaseActivity
import com.garvarix.passwallet.ui.base.BaseFragment
import com.garvarix.passwallet.ui.camera.constructor.ConstructorActivity
import com.garvarix.passwallet.ui.list.details.EasyFlipView
import com.garvarix.passwallet.ui.list.details.PassBottomSheetBehavior
import com.garvarix.passwallet.ui.list.details.PassDetailsAdapter
import com.garvarix.passwallet.ui.list.details.PassDetailsMenuView
import com.garvarix.passwallet.ui.list.details.PassDetailsSpacingDecoration
import com.garvarix.passwallet.ui.list.details.PassDetailsView
import com.garvarix.passwallet.ui.list.recycler.ListEvent
import com.garvarix.passwallet.ui.list.recycler.ListPassGroup as PassGroupItem
import com.garvarix.passwallet.ui.list.recycler.PassListAdapter
import com.garvarix.passwallet.ui.list.recycler.ListItem as PassListItem
import com.garvarix.passwallet.ui.list.recycler.PassListItemAnimator
import com.garvarix.passwallet.ui.list.recycler.PassListLayoutManager
import com.garvarix.passwallet.ui.list.recycler.PassListRecyclerView
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder
import com.garvarix.passwallet.ui.list.recycler.PassSwipeView
import com.garvarix.passwallet.ui.main.dialog.EligibilityDialogFragment
import com.garvarix.passwallet.ui.main.dialog.SortDialogFragment
import com.garvarix.passwallet.ui.main.dialog.TagsDialogFragment
import com.garvarix.passwallet.ui.main.menu.BottomMenuView
import com.garvarix.passwallet.ui.main.menu.MenuDestination
import com.garvarix.passwallet.ui.main.menu.MenuEvent
import com.garvarix.passwallet.ui.map.PassDetailMapActivity
import com.garvarix.passwallet.ui.panorama.PanoramaFragment
import com.garvarix.passwallet.ui.seatmap.CheckFlightDialogFragment
import com.garvarix.passwallet.ui.seatmap.SeatmapFragment
import com.garvarix.passwallet.widget.NearestPassService
import com.garvarix.passwallet.utils.BackPressHandler
import com.garvarix.passwallet.utils.DisplayUtils
import com.garvarix.passwallet.utils.NotificationUtils
import com.garvarix.passwallet.utils.RecyclerScrollUtilsKt
import com.garvarix.passwallet.utils.ShareUtilsKt
import com.garvarix.passwallet.utils.ThemeKt
import com.garvarix.passwallet.utils.ViewUtils
import com.garvarix.passwallet.utils.ConnectionUtilsKt
import com.garvarix.passwallet.utils.RecyclerSnapKt
import com.garvarix.passwallet.utils.FragmentUtilsKt
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import barcode.BarcodeEncoder
import state.PassAdded
import state.PassUpdated
import app.logging.CrashReporter
import app.dialog2.ConfirmDialogFragment
import app.text.LocalFile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotterknife.bindView
import me.relex.circleindicator.CircleIndicator2
import app.push.PassPushManager
import bus.RxBus
import rx.SafeSingleTransformer

class PassListFragment : BaseFragment() {

    internal val recyclerView: PassListRecyclerView by bindView(R.id.pass_list_recycler_view)
    /**
     * Refresh control, shown only when canRefresh() holds; its enabled state follows the Boolean
     * returned by the repository's refresh and isRefreshing calls.
     */
    private val progressImageView: PassSwipeView by bindView(R.id.progress_image_view)

    /**
     * Horizontal pager holding one page per pass of the opened item; setupDetailsRecyclerView lays
     * it out and setupDetailsView drives it as a bottom sheet through its behavior.
     */
    internal val detailsRecyclerView: RecyclerView by bindView(R.id.pass_list_details_recycler_view)

    private val bottomMenuView: BottomMenuView by bindView(R.id.bottom_buttons)
    private val bottomShadowView: View by bindView(R.id.bottom_shadow)
    private val shadowView: View by bindView(R.id.shadow_view)
    /**
     * Menu for the opened pass; onViewCreated starts it translated down by bottom_menu_height, and
     * animateDetailsMenu slides it in and out. Its canClick flag is switched by pager scroll
     * state, sheet state and the open-by-id flow.
     */
    internal val detailsMenuView: PassDetailsMenuView by bindView(R.id.details_buttons_layout)

    /**
     * Page dots for the details pager; they use the same snapHelper as the pager, and their y
     * position follows the bottom sheet slide.
     */
    private val indicator: CircleIndicator2 by bindView(R.id.pass_list_details_indicator)

    /**
     * Assigned in onViewCreated before setupFragment runs; reading it earlier throws
     * UninitializedPropertyAccessException. It is shown and hidden together with the details
     * pager.
     */
    private lateinit var coordinatorLayout: View

    /**
     * Resolved lazily from the application; it is nullable, so every repository call below is a
     * safe call that does nothing when it is null.
     */
    private val passRepository: PassRepository? by lazy {
        PassWalletApplication.instance.passRepository
    }
    /**
     * Collects most subscriptions of this view; onDestroyView clears it, and a cleared
     * CompositeDisposable still accepts new subscriptions when the view is built again.
     */
    private val disposable = CompositeDisposable()

    /**
     * Kept apart from the composite because onPause disposes it and sets it to null, and onResume
     * or setupFragment subscribe again only while it is null, so at most one store subscription
     * runs at a time.
     */
    private var storeUpdateDisposable: Disposable? = null

    // Position of the opened item in the pass list
    internal var selectedPosition: Int? = null

    /**
     * Adapter item found at selectedPosition by toggleDetailedView; it is indexed with currentPage
     * to get the pass shown on the current page.
     */
    private var selectedItem: PassListItem? = null
    /**
     * Passes moved while the details are open; movePass toggles each pass in and out, and
     * applySelectionChanges turns what is left into list removals when the details close.
     * deletePass empties it so a deletion does not also animate moves.
     */
    private var selectedPasses = HashSet<SdkPass>()

    // Page of the opened item shown in the details list
    internal var currentPage: Int = 0

    private var activeDialog: ConfirmDialogFragment? = null

    /**
     * True from the start of a removal or move until onPassesRemoved finishes; while it is set,
     * item taps are ignored and PassUpdated events are not applied to the adapter.
     */
    private var listUpdating = false

    /**
     * Details page to scroll to after opening, set by tryOpenPassById. While it is non-zero,
     * further tryOpenPassById calls return at once, until restoreScrollPosition sets it back to 0
     * when the pager goes idle.
     */
    internal var scrollTargetPosition: Int = 0

    /**
     * Built in setupDetailsView and handed to each new PassDetailsAdapter; it stays null until
     * setupDetailsView has run.
     */
    private var detailsActionCallback: ((SdkPass, PassDetailsView.Action) -> Unit)? = null

    /**
     * Glide manager tied to this fragment; onViewCreated sets it before setupFragment, because the
     * list adapter, details adapter and animations all take it.
     */
    internal lateinit var requestManager: RequestManager

    /**
     * Set from the usable screen height in setupRecyclerView and passed to both the open and the
     * close animation.
     */
    internal var compactLayout = false

    /**
     * PassAdded events that arrived while the list was scrolling; they are inserted after the
     * scroll ends, and reloadListIfChanged drops them when it replaces the whole list.
     */
    internal var pendingInserts = arrayListOf<PassAdded>()

    /**
     * Non-null while the panorama overlay is added; handleBackPressed removes it first.
     */
    private var panoramaFragment: Fragment? = null
    /**
     * Non-null once a seatmap fragment has been committed; handleBackPressed removes it after any
     * panorama.
     */
    private var seatmapFragment: Fragment? = null
    /**
     * Id of a pass asked for before it was in the adapter; openPendingPass (after a full list
     * update) or insertNewPass (after a single insert) opens it and clears it.
     */
    private var pendingOpenPassId: Int? = null
    internal var openPassAnimated: Boolean = false
    /**
     * Set true only at the end of setListeners; callers outside can read it but cannot set it.
     */
    var listenersAttached: Boolean = false
        private set

    /**
     * True while the bottom menu shows its expanded tutorial state; setupFragment starts it
     * expanded until the main tutorial flag is saved.
     */
    private var bottomMenuExpanded: Boolean = false

    /**
     * Same as bottomMenuExpanded but for the details menu and the details tutorial flag.
     */
    private var detailsMenuExpanded = false

    var listAdapter: PassListAdapter? = null
    internal var layoutManager: PassListLayoutManager? = null

    private var detailsAdapter: PassDetailsAdapter? = null
    internal var detailsLayoutManager: LinearLayoutManager? = null
    internal var detailsBehavior: PassBottomSheetBehavior? = null

    /**
     * Set true in toggleDetailedView just before the open animation starts, and false only in the
     * close animation's end callback, so it also covers both animations.
     */
    private var detailsOpened: Boolean = false

    /**
     * True from the request to open until the request to close; when the bottom sheet reports
     * STATE_COLLAPSED while it is still true, the details are closed.
     */
    internal var detailsOpenRequested: Boolean = false
    private var movePassDisposable: Disposable? = null
    /**
     * Registered with the activity in setupFragment, and unregistered and set to null in
     * onDestroyView.
     */
    private var backPressCallback: BackPressHandler? = object : BackPressHandler {
        override fun onBackPressed(): Boolean = handleBackPressed()
    }

    /**
     * Shared by the details pager and the page indicator so that the dots follow the snapped page.
     */
    private var snapHelper = PagerSnapHelper()

    @SuppressLint("CheckResult")
    fun sortPasses(order: SortOrder, filterId: Int) {

        // With no trackedData this safe call does nothing, and the next line returns before
        // anything is saved.
        trackedData?.passType = filterId

        val filter = trackedData ?: return

        // The sort index is saved for the list's id, so each list keeps its own choice.
        passRepository?.saveSortIndex(filter.listId, filterId)

        // Once the new order is applied, the adapter and layout manager are emptied and
        // observePasses rebuilds the list from scratch on the main thread.
        passRepository?.applySortOrder(order)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {

            listAdapter?.clear()
            layoutManager?.reset()
            observePasses(filter)
        }

    }

    /**
     * Asks the repository to move the pass; the list itself is not changed here, because the move
     * is only recorded in selectedPasses and carried out by applySelectionChanges after the
     * details close.
     */
    fun movePass(pas: SdkPass) {
        CrashReporter.log2("move pass")
        passRepository?.movePass(pas)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.compose(SafeSingleTransformer<SdkPass>())
                ?.doOnSuccess { pass ->
                    movePassDisposable?.dispose()
                    movePassDisposable = null
                    // A pass moved a second time leaves the set, so moving it away and back again
                    // removes nothing when the details close.
                    if (selectedPasses.contains(pas)) {
                        selectedPasses.remove(pas)
                    } else {
                        selectedPasses.add(pas)
                    }

                    // The details page and menu are rebound with the pass the repository returned,
                    // not with the argument.
                    getDetailsView()?.bindPass(pass, requestManager)
                    // The menu is bound as disabled when no local image file exists under the
                    // pass's imageKey.
                    val imageExists = LocalFile(pass.imageKey).exists()
                    detailsMenuView.bindPass(pass, isBack = false, disabled = !imageExists)
                }
                ?.subscribe()
                ?.addTo(disposable)
    }

    /**
     * Keys are adapter positions of moved items, and values are the flags built in
     * applySelectionChanges for PassListAnimations.animateMove. For keys {3, 5} the range runs
     * from 3 to 5 with a size of 2; an empty map returns at the first line.
     */
    private fun movePassesFromList(positionToPass: Map<Int, Boolean>) {

        val fromPosition = positionToPass.keys.minOrNull() ?: return
        val toPosition = positionToPass.keys.maxOrNull() ?: return
        val size = positionToPass.size
        val previousAdapterItemCount = listAdapter?.itemCount ?: return

        // List scrolling stays off until onPassesRemoved turns it back on at the end of the
        // animation.
        layoutManager?.setScrollEnabled(scrollEnabled = false)

        listUpdating = true

        // Position 0 has no item before it, so only a positive highest position asks the item just
        // above it for loadImageIfInactive(true).
        if (toPosition > 0) {
            val holder = recyclerView.findViewHolderForAdapterPosition(toPosition - 1)
            if (holder is PassListViewHolder) {
                holder.loadImageIfInactive(true)
            }
        }

        // The number of moved items goes into notifyListChanged's second parameter.
        notifyListChanged(fromPosition, size, previousAdapterItemCount)

        PassListAnimations.animateMove(recyclerView, previousAdapterItemCount, positionToPass) {
            // Positions are read back after the animation; getOrNull gives null for a position
            // past the current end, and onPassesRemoved skips nulls.
            val movedPasses = positionToPass.keys.map { position ->
                listAdapter?.getItems()?.getOrNull(position)?.pass
            }
            onPassesRemoved(movedPasses, fromPosition, previousAdapterItemCount)
        }
    }

    /**
     * Removes the pass on the current details page from the list. The range start is
     * selectedPosition minus currentPage, for example 7 - 2 = 5; the removal runs after the
     * details have closed.
     */
    fun removeItemFromList(itemToRemove: PassListItem) {
        val pos = selectedPosition ?: return
        val previousAdapterItemCount = listAdapter?.itemCount ?: return
        listUpdating = true

        // Called with the same arithmetic as getSelectedViewHolder, so it targets the row of the
        // pass on the current page.
        notifyListChanged(pos - currentPage, 1, previousAdapterItemCount)

        // Closing through runWhenDetailsSettled passes an end action, so hideDetailsView runs this
        // removal instead of applySelectionChanges.
        runWhenDetailsSettled {
            onPassesRemoved(listOf(itemToRemove[currentPage]), pos, previousAdapterItemCount)
        }
    }

    internal fun observeStoreUpdate(filter: TrackedData) {
        // Replaces any earlier value without disposing it, so callers check storeUpdateDisposable
        // for null first.
        storeUpdateDisposable =
                passRepository?.trackPassChanges(
                        filter
                )?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe { passUpdateEvent ->

                            if (passUpdateEvent is PassUpdated && !listUpdating) {
                                // In-place updates are held back while a removal or move animation
                                // owns the list.
                                listAdapter?.updatePass(
                                        passUpdateEvent.pass
                                )
                            }

                            // New passes are inserted only into lists without a custom filter.
                            if (passUpdateEvent is PassAdded && filter.customFilter == null) {
                                insertNewPass(passUpdateEvent)
                            }
                        }
    }

    /**
     * Order matters: the list adapter and layout manager must exist before changeTackedData and
     * observePasses use them, and the details behavior must exist before its listeners fire.
     */
    fun setupFragment() {
        setupRecyclerView()
        setupDetailsRecyclerView()
        setListeners()
        setupDetailsView()

        // Applying the current tracked data starts the first load of passes.
        trackedData?.let { changeTackedData(it) }

        // onResume may already have started the store subscription, so a second one is not created
        // here.
        if (storeUpdateDisposable == null) {
            trackedData?.let { observeStoreUpdate(it) }
        }

        backPressCallback?.let {
            getBaseActivity()?.addBackPressListener(it)
        }

        // Both menus start in their expanded tutorial state until the matching tutorial has been
        // dismissed once.
        bottomMenuExpanded = !Settings.getInstance().isWasMainTutorialShown()
        detailsMenuExpanded = !Settings.getInstance().isWasDetailsTutorialShown()
    }

    fun setupDetailsRecyclerView() {
        // A RecyclerView takes only one fling listener and a SnapHelper installs its own, so any
        // one left from an earlier setup is cleared before attaching.
        if (detailsRecyclerView.onFlingListener != null) {
            detailsRecyclerView.onFlingListener = null
        }

        // currentPage is set first because getSelectedPass reads it; the bottom sheet then scrolls
        // with the new page's nested scroll view, and the menu, panorama and partner checks follow
        // the new page's pass.
        RecyclerSnapKt.attachSnapHelperWithListener(detailsRecyclerView, snapHelper, onSnapPositionChange = { snapPosition: Int ->

            currentPage = snapPosition
            val detailsView = getDetailsViewAt(snapPosition)
            detailsBehavior?.bindNestedScrollView(detailsView?.parentScrollView)

            PassListAnimations.preloadImages(requestManager, snapPosition)

            val pass = getSelectedPass() ?: return@attachSnapHelperWithListener
            val imageExists = LocalFile(pass.imageKey).exists()

            detailsMenuView.bindPass(pass, isBack = false, disabled = imageExists.not())
            checkPanorama(pass)
            checkPartner(pass)
        })

        // Menu taps are accepted only while the pager is idle, so a tap cannot act on a page that
        // is still moving.
        detailsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                detailsMenuView.canClick = newState == RecyclerView.SCROLL_STATE_IDLE
            }
        })

        val manager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        detailsRecyclerView.layoutManager = manager

        // Only the first metric is used here; side is a quarter of what remains of the screen
        // width, for example (1080 - 880) / 4 = 50 px, used as top and bottom padding and as item
        // spacing.
        val metrics = PassListAnimations.calculateMetrics()

        val screenSize = DisplayUtils.getScreenWidth(detailsRecyclerView.context)
        val side = (screenSize - metrics.first) / 4

        detailsRecyclerView.setHasFixedSize(true)

        ViewUtils.setPadding(detailsRecyclerView, top = side, bottom = side)

        // Lets pages draw into the padding instead of being cut off at it.
        detailsRecyclerView.clipToPadding = false

        detailsRecyclerView.addItemDecoration(PassDetailsSpacingDecoration(side))

        detailsLayoutManager = manager
    }

    fun setupDetailsView() {
        // Runs before any details adapter is built, since the adapter creates the flip views.
        EasyFlipView.init(requireContext())

        val actionCallback: (SdkPass, PassDetailsView.Action) -> Unit = { pass, action ->

            when (action) {
                PassDetailsView.Action.Barcode -> showBarcode(pass)
                PassDetailsView.Action.Seat -> openPanorama(pass)
                PassDetailsView.Action.Push -> updatePushSwitch(pass)
                PassDetailsView.Action.Notification -> removePassFromStore(pass)
                PassDetailsView.Action.Eligible -> showEligibilityDialog(pass)
                PassDetailsView.Action.AddTag -> showTagsDialog(pass)
                PassDetailsView.Action.EditPass -> editPass(pass)
                // Tapping the card itself toggles the details, using fast close when they are
                // open; with no selectedPosition it falls back to position 0.
                PassDetailsView.Action.Item -> {
                    if (detailsOpened) {
                        PassListAnimations.setFastClose(true)
                    }
                    toggleDetailedView(selectedPosition
                            ?: 0)
                }
                PassDetailsView.Action.Seatmap -> openSeatmap(pass)
                else -> {
                }
            }
        }
        detailsActionCallback = actionCallback
        // The pager stays hidden until setupDetailsAdapter shows it for an opened item.
        ViewUtils.setVisible(detailsRecyclerView, false)

        val metrics = PassListAnimations.calculateMetrics()

        val sideMenuHeight = DisplayUtils.dpToPx(requireContext(), 90)

        // The layout must declare a PassBottomSheetBehavior on the pager; any other behavior makes
        // this cast throw ClassCastException.
        val behavior = BottomSheetBehavior.from(detailsRecyclerView) as PassBottomSheetBehavior
        val detailsHeight = metrics.second.toFloat()
        // The dots follow the sheet: with a detailsHeight of 1200 and a 90 dp menu of 270 px,
        // offset 1 puts them at 1200 and offset 0 at 1470.
        behavior.slideListener = { slideOffset ->
            indicator.y = detailsHeight + sideMenuHeight * (1 - slideOffset)
        }
        // Menu taps are allowed only when the sheet is fully expanded; dragging it to collapsed
        // while an opening is still requested closes the details.
        behavior.stateListener = { newState ->

            detailsMenuView.canClick = newState == BottomSheetBehavior.STATE_EXPANDED

            selectedPosition?.let {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED
                        && detailsOpenRequested) {
                    toggleDetailedView(it)
                }
            }
        }
        detailsBehavior = behavior
    }

    fun setupRecyclerView() {

        // Nothing is built without a context, so listAdapter and layoutManager stay null.
        val context = context ?: return

        val screenHeight = DisplayUtils.getScreenHeight(context)

        val bottomMenuHeight = resources.getDimensionPixelSize(R.dimen.bottom_menu_height)
        val adBannerHeightDp = resources.getDimensionPixelSize(R.dimen.advert_height_dip)
        val advertBarOffset = DisplayUtils.dpToPx(context, 24)

        // Space left for passes: for example, a 2000 px screen minus a 150 px menu, a 150 px
        // banner and 24 dp (72 px) gives 1628.
        val realScreenHeight: Float = screenHeight -
                bottomMenuHeight -
                adBannerHeightDp -
                advertBarOffset

        // The same height decides both the compact flag and the layout manager's image size, so
        // they stay consistent.
        compactLayout = PassListViewHolder.exceedsMaxWidth(context, realScreenHeight.toInt())

        val currentLayoutManager = PassListViewHolder.calculateImageSize(context, realScreenHeight.toInt())

        recyclerView.setupLayoutManager(currentLayoutManager)

        // A tap in widget mode picks the pass for the widget; otherwise it opens or closes the
        // details, unless a removal or move is running.
        listAdapter = PassListAdapter(requestManager,
                currentLayoutManager, itemClicked = { position ->
            val filter = trackedData
            if (filter != null && filter.isWidget) {
                setWidgetPass(position)
            } else if (listUpdating.not()) {
                toggleDetailedView(position)
            }
        })

        // setupLayoutManager must have installed a PassListLayoutManager, or this cast throws.
        layoutManager = recyclerView.layoutManager as PassListLayoutManager

        recyclerView.adapter = listAdapter
        // The dots stay invisible until a grouped item is opened.
        indicator.alpha = 0f

        // Only list id 1 announces empty or non-empty changes on the bus.
        listAdapter?.setEmptyListener { isAdapterEmpty ->
            if (trackedData?.listId == 1) {
                RxBus.post(ListEvent.EmptyChanged(isAdapterEmpty))
            }
        }

    }

    fun updatePurchaseState(boo: Boolean) {
        // Passes the flag on to the activity's setAdEnabled; callers pass whether the list is
        // empty or whether the partner header is empty.
        getBaseActivity()?.getPurchaseInfo()?.setAdEnabled(boo)
    }

    fun isAdapterEmpty(): Boolean {
        // A missing adapter counts as an empty list.
        return listAdapter?.isEmpty() ?: true
    }

    fun requestLocationPermission() {
        val activity = activity
        // -1 is PackageManager.PERMISSION_DENIED, so the request is made only when fine location
        // has not been granted.
        if (activity != null && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == -1) {
            askLocationPermission()
        }
    }

    fun isOpenPassAnimated(): Boolean {
        return openPassAnimated
    }

    fun setupDetailsAdapter() {
        // Does nothing unless toggleDetailedView has chosen an item.
        val item = selectedItem ?: return

        val metrics = PassListAnimations.calculateMetrics()
        // The dots start at the details height, which matches the slide listener's position for a
        // fully expanded sheet.
        indicator.y = metrics.second.toFloat()

        if (item.isGrouped) {
            ViewUtils.fadeIn(indicator)
        }

        // A new adapter is built for every opening, over the item's passes, with the action
        // callback from setupDetailsView.
        val adapter = PassDetailsAdapter(item, requestManager, metrics,
                Settings.getInstance().getAppTheme(), detailsActionCallback)
        detailsRecyclerView.adapter = adapter
        // Reattaching the dots after the adapter changes keeps their page count in step with the
        // new item.
        indicator.attachToRecyclerView(detailsRecyclerView, snapHelper)
        detailsAdapter = adapter

        detailsRecyclerView.alpha = 1.0f
        ViewUtils.setVisible(detailsRecyclerView, true)
        ViewUtils.setVisible(coordinatorLayout, true)
    }

    fun updateDetailsMenu(boo: Boolean) {

        if (context != null) {
            detailsMenuView.setButtonsEnabled(boo)
            if (boo) {
                detailsMenuView.layoutParams.height = -1
                detailsMenuView.setBackgroundResource(R.drawable.tutorial_background)

            } else {
                detailsMenuView.layoutParams.height = resources.getDimensionPixelSize(
                        R.dimen.bottom_menu_height)
                val theme = requireContext().theme
                detailsMenuView.setBackgroundColor(
                        ThemeKt.getColorFromAttr(theme, R.attr.sideMenuBackground))
            }

            detailsMenuView.requestLayout()
        }
    }

    fun updateBottomMenu(boo: Boolean) {

        val context = context
        if (context != null) {
            bottomMenuView.setButtonsEnabled(boo)
            if (boo) {
                bottomMenuView.layoutParams.height = -1
                bottomMenuView.setBackgroundResource(R.drawable.tutorial_background)

            } else {
                bottomMenuView.layoutParams.height = resources.getDimensionPixelSize(
                        R.dimen.bottom_menu_height)
                val theme = context.theme
                bottomMenuView.setBackgroundColor(
                        ThemeKt.getColorFromAttr(theme, R.attr.sideMenuBackground))
            }
        }
    }

    fun canRefresh(): Boolean {
        // Refresh applies only to list id 1 without a custom filter; a missing trackedData gives
        // false.
        return trackedData?.listId == 1 && trackedData?.customFilter == null
    }

    fun updateRefreshEnabled() {
        progressImageView.isEnabled = canRefresh()
    }

    /**
     * Besides storing the data in the base class, this rewires the menu toggle, updates refresh
     * visibility, closes open dialogs and subscribes to tracked data changes.
     */
    override fun changeTackedData(trackedData: TrackedData) {

        super.changeTackedData(trackedData)

        val toggle = getBaseActivity()?.getMenuToggleView()

        // The toolbar toggle opens or closes whichever tutorial menu belongs to the current state:
        // the details menu while details are open, else the bottom menu.
        toggle?.setOnClickListener {
            if (detailsOpened) {
                toggleDetailsMenu()
            } else {
                toggleBottomMenu()
            }
        }

        ViewUtils.setVisible(progressImageView, canRefresh())

        bottomMenuView.refreshScanMode()
        detailsMenuView.canClick = true
        dismissDialogs()

        // Each emission resets the layout for filtered or widget lists, then closes the details if
        // open and only afterwards reloads the passes.
        getTrackedDataObservable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    progressImageView.isEnabled = !passRepository?.isRefreshing()!!
                    resetForTrackedData(trackedData)

                    runWhenDetailsSettled {
                        observePasses(trackedData)
                    }
                }
                ?.addTo(disposable)
    }

    // Closes the details view first if it is open, then runs the action
    fun runWhenDetailsSettled(endAction: (() -> Unit)? = null) {

        // With nothing selected, or with the details closed, the action runs at once; otherwise it
        // runs in the close animation's end callback.
        val position = selectedPosition
        if (position == null) {
            endAction?.invoke()
            return
        }
        if (detailsOpened) {
            toggleDetailedView(position, endAction)
        } else {
            endAction?.invoke()
        }
    }

    fun deletePass(pass: SdkPass) {
        CrashReporter.log2("delete pass")
        val baseActivity = getBaseActivity() ?: return

        // The dialog is kept in activeDialog so dismissDialogs can close it on data changes.
        activeDialog = ConfirmDialogFragment.Builder(baseActivity)
                .setTitle(R.string.menu_delete_prompt)
                .setPositiveText(R.string.option_yes)
                .setNegativeText(R.string.option_no)
                .setPositiveListener {

                    it.dismiss()
                    // Menu taps stay blocked while the deletion runs.
                    detailsMenuView.canClick = false

                    // Pending moves are dropped so the close does not also animate moves.
                    selectedPasses.clear()
                    passRepository?.deletePass(pass)

                    // Without a selected item the pass is still deleted in the repository, but the
                    // list is not touched and nothing is logged.
                    val item = this.selectedItem ?: return@setPositiveListener
                    checkPartner(pass)
                    removeItemFromList(item)

                    Analytics.instance.logPassTap(Analytics.PassTap.DELETE)

                }.show(childFragmentManager)

    }

    fun setWidgetPass(position: Int) {

        val context = activity
        // Does nothing without an adapter; the position must be inside the adapter's items.
        val list = listAdapter?.getItems() ?: return
        val item = list[position]

        // Only a widget configuration host stores the choice.
        if (context is PassListWidgetConfigureActivity) {
            context.saveWidgetPass(item.pass)
        }
    }

    fun resetForTrackedData(trackedData: TrackedData) {
        // Ordinary lists keep their layout; only custom filtered or widget lists hide the bottom
        // menu, the details menu and both shadows and drop the list margin.
        if (trackedData.customFilter == null && !trackedData.isWidget) {
            return
        }

        recyclerView.setRecyclerViewMargin(false)
        ViewUtils.setVisible(bottomMenuView, false)
        ViewUtils.setVisible(bottomShadowView, false)
        updateDetailsMenuColor()
        ViewUtils.setVisible(detailsMenuView, false)
        ViewUtils.setVisible(shadowView, false)
    }

    fun editPass(pass: SdkPass) {
        // The details close before the editor starts, and the editor is started for a result with
        // request code 1023.
        runWhenDetailsSettled {
            val activity: ComponentActivity = getBaseActivity() ?: return@runWhenDetailsSettled
            activity.startActivityForResult(ConstructorActivity.createIntent(activity, null,
                    null, pass), 1023)
        }
    }

    private fun onDetailsMenuDismissClick(view: View) {
        // Saving the flag makes later setups start with the details menu collapsed.
        Settings.getInstance().setWasDetailsTutorialShown(true)
        detailsMenuExpanded = false
        updateDetailsMenu(false)
    }

    private fun onBottomMenuDismissClick(view: View) {
        // Same as onDetailsMenuDismissClick, for the main tutorial and bottom menu.
        Settings.getInstance().setWasMainTutorialShown(true)
        bottomMenuExpanded = false
        updateBottomMenu(false)
    }

    fun sharePass(pass: SdkPass) {
        Analytics.instance.logPassTap(Analytics.PassTap.SHARE)

        // The export runs on the io thread and the share sheet opens on the main thread, only
        // while the fragment still has an activity.
        passRepository?.exportPass(requireActivity(), pass)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.compose(SafeSingleTransformer())
                ?.doOnSuccess { uri ->
                    val activity = activity
                    if (activity != null) {
                        ShareUtilsKt.sharePass(activity, uri, pass)
                    }
                }
                ?.subscribe()
                ?.addTo(disposable)

    }

    fun setPendingOpenPassId(pendingOpenPassId: Int?) {
        this.pendingOpenPassId = pendingOpenPassId
    }

    /**
     * Loads passes on the io thread, then waits for the layout manager's current scroll to end
     * before replacing the adapter items, so an update never lands mid-scroll. After the update it
     * refreshes the ad state and opens any pending pass.
     */
    fun observePasses(filter: TrackedData) {

        passRepository?.getPasses(filter)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { passes ->
                    layoutManager?.setPendingAfterScroll {
                        listAdapter?.updatePasses(passes) {
                            updatePurchaseState(isAdapterEmpty())
                            openPendingPass()
                        }
                    }
                }
                ?.addTo(disposable)
    }

    fun insertNewPass(event: PassAdded) {

        // Panorama and partner data are checked for every added pass, even when it is not
        // inserted.
        checkPanorama(event.pass)
        checkPartner(event.pass)

        // While details are opening or open the event is dropped, not queued.
        if (!detailsOpenRequested && !detailsOpened) {
            if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                // A one-time item animator removes itself when its animation finishes, so later
                // updates run without animation.
                recyclerView.itemAnimator = PassListItemAnimator {
                    recyclerView.itemAnimator = null
                }
                listAdapter?.insertPass(event.index, event.pass) {
                    pendingOpenPassId?.let { pendingOpenPassId = null; tryOpenPassById(it, openPassAnimated) }
                }
            } else {
                // Each queued event adds another afterScroll callback; the first one inserts every
                // queued pass and clears the list, so later callbacks find nothing to insert.
                pendingInserts.add(event)
                recyclerView.afterScroll {
                    pendingInserts.forEach { item ->
                        listAdapter?.insertPass(item.index, item.pass)
                    }
                    pendingInserts.clear()
                }
            }
        }
    }

    fun dismissDialogs() {
        // Closes the delete confirmation if one is showing.
        activeDialog?.dismiss()
        activeDialog = null

        // The sort dialog is looked up by its tag in this fragment's fragmentManager.
        val fragmentManager = fragmentManager
        val frag = fragmentManager?.findFragmentByTag("SortDialogFragment")
        if (frag is SortDialogFragment) {
            frag.dismiss()
        }
    }

    private fun updateDetailsMenuColor() {

        // Only filtered or widget lists recolor the menu; with no trackedData the second test is
        // false, so the color is still applied.
        if (trackedData?.customFilter == null && trackedData?.isWidget == false) {
            return
        }
        val theme = requireContext().theme
        detailsMenuView.setBackgroundColor(
                ThemeKt.getColorFromAttr(theme, R.attr.sideMenuBackground))
    }

    fun getSelectedPass(): SdkPass? {

        val selectedListItem = selectedItem ?: return null

        // The pass on the current details page; selectedItem must hold at least currentPage + 1
        // passes.
        val selectedPass = selectedListItem[currentPage]

        // Reading the selected pass also asks for location permission when that pass has
        // locations.
        if (!selectedPass.locations.isNullOrEmpty()) {
            requestLocationPermission()
        }

        return selectedPass
    }

    fun setOpenPassAnimated(boo: Boolean) {
        openPassAnimated = boo
    }

    private fun openMap(pass: SdkPass?) {

        // A null pass opens nothing and logs nothing.
        if (pass == null) {
            return
        }
        Analytics.instance.logPassTap(Analytics.PassTap.MAP)
        startActivity(PassDetailMapActivity.createIntent(requireContext(), pass))
    }

    fun showTagsDialog(pas: SdkPass) {
        val fragmentManager = (fragmentManager ?: return)
        val tagsFragment = TagsDialogFragment()

        // Tags are looked up by the pass's typeCode and preselected in the dialog.
        val tags = TagsManager.getTagsForPass(pas.typeCode)
        val selectedIds = tags.map { tag: TagsManager.Tag -> tag.id }

        tagsFragment.restoreSelection(selectedIds)

        tagsFragment.setPass(pas.pass)
        // When tags change, the details are rebound only if this pass is still the one shown.
        tagsFragment.setOnTagsChanged {
            refreshOpenedPass(pas)
        }
        tagsFragment.show(fragmentManager, "TagsDialogFragment")
    }

    fun showEligibilityDialog(pass: SdkPass) {
        CrashReporter.log2("show eligibility dialog")
        val fragmentManager = fragmentManager
        // Showing a dialog after the state is saved is not allowed, so it returns.
        if (fragmentManager != null && fragmentManager.isStateSaved) {
            return
        }

        // Eligibility needs a barcode.
        if (pass.pass.barcode == null) {
            return
        }

        val dialogFragment = EligibilityDialogFragment()
        dialogFragment.bindPass(pass)
        dialogFragment.show(requireActivity().supportFragmentManager, "EligibilityDialogFragment")
    }

    fun showBarcode(pass: SdkPass) {
        CrashReporter.log2("show barcode")
        // The barcode is shown only for a pass with a barcode that is neither expired nor voided,
        // and only before the fragment state is saved.
        if (pass.pass.barcode == null || isStateSaved || pass.pass.isExpired || pass.pass.isVoided) {
            return
        }

        Analytics.instance.logPassTap(Analytics.PassTap.BARCODE)
        val fragment = BarcodeFragment.newInstance(pass)
        fragment.show(childFragmentManager, "BarcodeFragment")
    }

    fun checkPanorama(pas: SdkPass) {
        // The result is ignored; the subscription only runs the repository check and is disposed
        // with the view.
        PassWalletApplication.instance
                .panoramaRepository
                .checkPassForPanorama(pas)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _, _ -> }
                .addTo(disposable)
    }

    fun openPanorama(pass: SdkPass) {
        val activity = activity
        if (activity is BaseActivity) {

            // Both panorama and seatmap need a network and stop with an alert when none is
            // available.
            if (ConnectionUtilsKt.isNetworkAvailable(context).not()) {
                showNoInternetAlert()
                return
            }

            val fragmentManager = activity.supportFragmentManager

            // A pass that cannot show a panorama still opens one when the repository knows its
            // seat reference.
            if (!pass.canShowPanorama() && !PanoramaRepository.hasKnownSeatReference(pass.pass)) {
                return
            }

            Analytics.instance.logPassTap(Analytics.PassTap.PANORAMA)

            val panoramaFragment = PanoramaFragment.newInstance(pass)

            // Added without a back stack entry, so handleBackPressed removes it by hand.
            fragmentManager.beginTransaction()
                    .add(R.id.details_fragment_container, panoramaFragment, "PanoramaFragment")
                    .commit()

            this.panoramaFragment = panoramaFragment
        }

    }

    fun checkPartner(pass: SdkPass) {
        // With details open, ads are enabled only when the partner header is empty; with details
        // closed, only when the list is empty.
        PassWalletApplication.instance
                .partnersRepository
                .updatePassAds(pass)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { partnerPass, _ ->

                    if (detailsOpened) {
                        updatePurchaseState(partnerPass.headerText.isNullOrEmpty())
                    } else {
                        updatePurchaseState(isAdapterEmpty())
                    }
                }
                .addTo(disposable)
    }

    fun openSeatmap(pass: SdkPass) {
        val activity = activity
        if (activity is BaseActivity) {

            if (ConnectionUtilsKt.isNetworkAvailable(context).not()) {
                showNoInternetAlert()
                return
            }

            val url = pass.pass.seatmapUrl

            // A null or empty seatmap url shows the flight check dialog instead.
            if (url != null && url != "") {
                try {
                    // Any failure here, including a missing barcodeMessage, lands in the catch and
                    // no seatmap is shown.
                    val dataForBarcode = pass.pass.barcodeMessage!!
                    val barcodeEncoder = BarcodeEncoder(dataForBarcode, 2048)
                    barcodeEncoder.encode()
                    val barcodeResult = barcodeEncoder.result

                    val fragment = SeatmapFragment.newInstance(url, barcodeResult)
                    // Replaces the container's content and adds a back stack entry under
                    // SeatmapFragment.tag.
                    parentFragmentManager.beginTransaction()
                            .replace(R.id.details_fragment_container, fragment,
                                    SeatmapFragment.tag)
                            .addToBackStack(SeatmapFragment.tag)
                            .commit()

                    seatmapFragment = fragment
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                CrashReporter.log2("show seatmap dialog")

                val dialogFragment = CheckFlightDialogFragment()
                dialogFragment.bindPass(pass)
                dialogFragment.show(parentFragmentManager, CheckFlightDialogFragment.TAG)
            }
        }
    }

    fun getSelectedViewHolder(): PassListViewHolder? {
        // The list row is selectedPosition minus the visible details page, with no page or no
        // manager counting as 0. For selectedPosition 7 and page 2 the holder is at 5.
        val firstVisiblePosition = detailsLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
        val selected2 = if (firstVisiblePosition == -1) 0 else firstVisiblePosition

        val position = selectedPosition ?: return null
        val actualPosition = position - selected2

        return recyclerView.findViewHolderForAdapterPosition(actualPosition) as? PassListViewHolder
    }

    fun getDetailsViewAt(position: Int): PassDetailsView? {
        // Null when that page has no laid-out view holder.
        return (detailsRecyclerView.findViewHolderForAdapterPosition(position)
                as PassDetailsAdapter.PassDetailsViewHolder?)
                ?.detailsView
    }

    fun getDetailsView(): PassDetailsView? {
        // -1 from the manager finds no holder, so the result is null.
        val position = detailsLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: return null
        return (detailsRecyclerView.findViewHolderForAdapterPosition(position)
                as PassDetailsAdapter.PassDetailsViewHolder?)
                ?.detailsView
    }

    fun refreshOpenedPass(pass: SdkPass) {

        // Only an open details view with a page of the same typeCode is rebound.
        if (!detailsOpened) {
            return
        }

        val openedPass = getDetailsView()?.pass

        if (openedPass != null && openedPass.typeCode == pass.typeCode) {

            // The animation cache gets the new pass as well, so the next animation uses the new
            // image.
            PassListAnimations.updatePass(pass)

            getDetailsView()?.bindPass(pass, requestManager)

            getSelectedViewHolder()?.reloadImage()
        }
    }

    fun showDetailsView(holder: PassListViewHolder, position: Int,
                        endAction: (() -> Unit)? = null) {

        // Nothing opens unless a selected item supplies a pass.
        val pas = getSelectedPass() ?: return

        layoutManager?.setScrollEnabled(scrollEnabled = false)

        RxBus.post(ListEvent.DetailsShown)

        // Vertical offset for the animation: bottom_menu_height for filtered lists, -10 dp
        // otherwise.
        var y = resources.getDimensionPixelSize(R.dimen.bottom_menu_height)

        if (trackedData?.customFilter == null) {
            y = DisplayUtils.dpToPx(recyclerView.context, -10).toInt()
        }

        val imageExists = LocalFile(pas.imageKey).exists()

        // A pass without a rendered image file gets one rendered at the stored screen size before
        // its images are loaded.
        if (imageExists.not()) {
            val width = Settings.getInstance().getScreenWidth()
            val height = Settings.getInstance().getScreenHeight()
            PassImportRunnable(null).renderCoupon(pas.pass, width, height)
        }

        // The appear animation starts only after the pass images are loaded; its end callback
        // builds the details adapter, slides the menu in, binds it, runs the checks, scrolls to
        // the requested page and then runs endAction.
        PassListAnimations.loadPassImages(requestManager, pas) {

            PassListAnimations.animate(recyclerView, requestManager, position,
                    PassListAnimations.AnimDirection.PASS_DETAILS_APPEAR,
                    y, compactLayout) {

                holder.itemView.alpha = 1f

                setupDetailsAdapter()
                animateDetailsMenu(true)

                detailsMenuView.bindPass(pas, isBack = false, disabled = !imageExists)
                checkPanorama(pas)
                checkPartner(pas)

                scheduleDetailsScroll()
                endAction?.invoke()
            }
        }
    }

    /**
     * Hides the pager right away and animates the list back. Its end callback re-enables
     * scrolling, marks the details closed and runs endAction, or applySelectionChanges when there
     * is none. The details menu slides out in parallel.
     */
    private fun hideDetailsView(holder: PassListViewHolder, position: Int, endAction: (() -> Unit)? = null) {

        holder.imageView.outlineProvider = PassDetailsView.FrontImageOutlineProvider()
        detailsBehavior?.bindNestedScrollView(null)

        // A filtered list with a single item has nothing to return to, so the host activity
        // finishes instead.
        if (hasSingleGroup()) {
            activity?.finish()
            return
        }

        RxBus.post(ListEvent.DetailsHidden)

        updateDetailsMenu(false)

        ViewUtils.fadeOut(indicator)

        ViewUtils.setVisible(detailsRecyclerView, false)

        ViewUtils.setVisible(coordinatorLayout, false)

        // The sheet is reset to expanded so the next opening starts fully shown.
        detailsBehavior?.state = BottomSheetBehavior.STATE_EXPANDED

        var y = resources.getDimensionPixelSize(R.dimen.bottom_menu_height)

        if (trackedData?.customFilter == null) {
            y = DisplayUtils.dpToPx(recyclerView.context, -10).toInt()
        }

        PassListAnimations.animate(recyclerView, requestManager, position,
                PassListAnimations.AnimDirection.PASS_DETAILS_DISAPPEAR,
                y, compactLayout) {

            layoutManager?.setScrollEnabled(scrollEnabled = true)

            detailsOpened = false
            // The adapter is dropped so the next opening builds a fresh one in
            // setupDetailsAdapter.
            detailsRecyclerView.adapter = null

            indicator.attachToRecyclerView(detailsRecyclerView, snapHelper)

            PassListAnimations.cancelAll()

            endAction?.invoke()
            // An endAction replaces the pending move step; removeItemFromList relies on this.
            if (endAction == null) {
                applySelectionChanges(holder)
            }

            updatePurchaseState(isAdapterEmpty())
        }

        animateDetailsMenu(false)
    }

    fun toggleDetailedView(position: Int, endAction: (() -> Unit)? = null) {

        // While open, only a request for the selected position acts, and that request closes the
        // details.
        if (detailsOpened && selectedPosition != position) {
            return
        }

        // Nothing acts on a fragment that is not attached.
        if (!isAdded || isDetached) {
            return
        }

        // Removing the item animator keeps the open and close animations from meeting item
        // animations.
        recyclerView.itemAnimator = null

        // With no adapter the size is -1; the size <= position check below then returns.
        val size = listAdapter?.getItems()?.size ?: -1

        CrashReporter.log2("toggleDetailedView $position from $size")

        // An empty adapter may not be filled yet, so the call is retried when the item at this
        // position is attached.
        if (size == 0) {
            listAdapter?.setAttachCallback(position) {
                toggleDetailedView(position, endAction)
            }
            return
        }

        if (position < 0) {
            CrashReporter.recordException(IllegalArgumentException("position < 0"))
            return
        }

        if (size <= position) {
            return
        }

        val listItem = listAdapter?.getItems()?.get(position)
        val isGroup = listItem is PassGroupItem

        // For a group, the selection moves to its last adapter row: a group at position 4 with 3
        // passes whose pass is at index 0 selects 4 + (3 - 0 - 1) = 6.
        val currentPosition = if (listItem is PassGroupItem) {
            val index = listItem.passes.indexOf(listItem.pass)
            position + (listItem.passes.size - index - 1)
        } else {
            position
        }

        this.selectedPosition = currentPosition

        val holder = getSelectedViewHolder()
        CrashReporter.log2("toggleDetailedView currentPosition $currentPosition isGroup " +
                "$isGroup count ${listAdapter?.getItems()?.size ?: -1}")

        // May be null when the adjusted position runs past the list; that case is reported and
        // then stops below.
        selectedItem = listAdapter?.getItems()?.getOrNull(currentPosition)

        if (selectedItem == null) {
            CrashReporter.recordException(IllegalArgumentException("selectedListItem = null"))
        }

        // Without a laid-out row the toggle is retried once the row attaches.
        if (holder == null) {

            listAdapter?.setAttachCallback(currentPosition) {
                toggleDetailedView(currentPosition, endAction)
            }
            return
        }

        if (listAdapter == null || selectedItem == null) return

        if (detailsOpened) {

            detailsOpenRequested = false

            holder.itemView.alpha = 1f

            hideDetailsView(holder, currentPosition, endAction)
            CrashReporter.log2("hideDetailsView $currentPosition")

        } else {

            // Both flags are set before the animation so that taps and sheet events during it see
            // the details as open.
            detailsOpenRequested = true
            detailsOpened = true

            showDetailsView(holder, currentPosition, endAction)
            CrashReporter.log2("showDetailsView $currentPosition")
        }
    }

    /**
     * Refreshes rows after a removal. When the removal starts at the last index (from is count -
     * 1, for example 9 of 10), only the range named by to is forced; otherwise all rows are
     * forced.
     */
    fun notifyListChanged(from: Int, to: Int, count: Int) {

        if (from == count - 1) {
            listAdapter?.forceRangeChanged(to)
        } else {
            listAdapter?.forceRangeChanged()
        }
    }

    fun onPassesRemoved(passes: List<SdkPass?>, fromPosition: Int, previousAdapterItemCount: Int) {

        // Null entries, from positions that no longer exist, are skipped.
        for (pass in passes) {
            if (pass != null) {
                listAdapter?.removePass(pass)
            }
        }

        layoutManager?.setScrollEnabled(scrollEnabled = true)

        // Removing from the last index snaps the list back; any other removal just lays it out
        // again.
        if (fromPosition == previousAdapterItemCount - 1) {
            layoutManager?.animateSnapBack()
        } else {
            layoutManager?.requestLayout()
        }

        // Clearing the flag lets taps and PassUpdated events through again.
        listUpdating = false
        updatePurchaseState(isAdapterEmpty())
    }

    fun applySelectionChanges(holder: PassListViewHolder) {

        val item = selectedItem

        // With moves recorded, each moved pass is mapped to the position of the first item with
        // its typeCode, and its flag is set. For a grouped item the flag is true unless the whole
        // group moved; otherwise it follows isGrouped. associate keeps one entry per position.
        if (selectedPasses.isNotEmpty() && item != null) {

            val positionToPass = selectedPasses.associate { pass ->
                val listItem = listAdapter?.getItems()?.firstOrNull { it.pass.typeCode == pass.typeCode }
                val position = listAdapter?.getItems()?.indexOf(listItem) ?: 0
                val isStacked = listItem?.isGrouped ?: false

                if (listItem is PassGroupItem && listItem.isGrouped) {
                    val wholeGroupMoved = listItem.size == selectedPasses.size
                    position to !wholeGroupMoved
                } else {
                    position to isStacked
                }
            }

            movePassesFromList(positionToPass)
            selectedPasses.clear()
        } else {
            // Without moves, the list goes back to page 0, the closed row loads its image and the
            // passes are reloaded.
            currentPage = 0
            holder.loadImageIfInactive()
            trackedData?.let { observePasses(it) }
        }
    }

    fun openPendingPass() {
        // A filtered list with a single item opens it by itself after the next layout pass.
        if (hasSingleGroup() && !detailsOpened) {
            recyclerView.post { toggleDetailedView(0) }
            return
        }

        val passId = pendingOpenPassId
        if (passId != null) {
            // Opening is posted so the adapter's new items are laid out first; the id is cleared
            // only after the attempt.
            recyclerView.post {
                tryOpenPassById(passId, openPassAnimated)
                pendingOpenPassId = null
            }
        }
    }

    fun showSortDialog() {

        // Showing a dialog after the state is saved is not allowed.
        if (isStateSaved) return

        SortDialogFragment().apply {

            // Without trackedData the dialog is scoped to list 1.
            setSortScope(trackedData?.listId ?: 1)
            setSortListener { sortOrder, filterId ->
                sortPasses(
                        sortOrder,
                        filterId
                )
            }

        }.show(childFragmentManager, "SortDialogFragment")

        Analytics.instance.logActionBarTap(Analytics.ActionBarTap.FILTER_LIST)
    }

    fun toggleDetailsMenu() {

        // Flips the expanded tutorial state without saving the tutorial flag.
        detailsMenuExpanded = !detailsMenuExpanded

        updateDetailsMenu(detailsMenuExpanded)
    }

    fun toggleBottomMenu() {

        // Same as toggleDetailsMenu, for the bottom menu.
        bottomMenuExpanded = !bottomMenuExpanded

        updateBottomMenu(bottomMenuExpanded)
    }

    private fun setListeners() {

        // A tap on a menu's background dismisses its tutorial and saves the flag.
        bottomMenuView.setOnClickListener {
            onBottomMenuDismissClick(it)
        }

        detailsMenuView.setOnClickListener {
            onDetailsMenuDismissClick(it)
        }

        // Every menu action first collapses the tutorial and saves its flag, then dispatches to
        // the matching handler.
        detailsMenuView.actionCallback = { pass, action ->

            Settings.getInstance().setWasDetailsTutorialShown(true)

            detailsMenuExpanded = false
            updateDetailsMenu(detailsMenuExpanded)

            when (action) {
                PassDetailsMenuView.Action.Delete -> deletePass(pass)
                PassDetailsMenuView.Action.Move -> movePass(pass)
                PassDetailsMenuView.Action.Share -> sharePass(pass)
                PassDetailsMenuView.Action.Map -> openMap(pass)
                PassDetailsMenuView.Action.Flip -> this.flipPass()
                else -> {
                }
            }
        }

        // Every destination first collapses the bottom tutorial and saves its flag.
        bottomMenuView.onMenuItemClicked = {

            Settings.getInstance().setWasMainTutorialShown(true)

            this.bottomMenuExpanded = false
            updateBottomMenu(bottomMenuExpanded)

            if (it == MenuDestination.FirstDestination) showSortDialog()
            if (it == MenuDestination.SecondDestination) openSecondDestination()
            if (it == MenuDestination.ThirdDestination) openThirdDestination()
            if (it == MenuDestination.FourthDestination) openFourthDestination()
        }

        // The control stays disabled while refresh reports that it has started.
        progressImageView.onRefresh = {
            progressImageView.isEnabled = !passRepository?.refresh()!!
        }

        // Menu events update the refresh control or rebind the opened pass.
        RxBus.listen<MenuEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { menuEvent ->
                    when (menuEvent) {

                        is MenuEvent.ClosedEvent -> updateRefreshEnabled()
                        is MenuEvent.ValueEvent -> updateRefreshEnabled()

                        is MenuEvent.PassEvent ->
                            refreshOpenedPass(menuEvent.pass)

                        else -> {
                        }
                    }
                }
                .addTo(disposable)

        // When the pass cannot be opened yet, any open details are closed; the id stays pending in
        // tryOpenPassById.
        RxBus.listen<ListEvent.OpenPass>()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { listEvent ->
                    if (!tryOpenPassById(listEvent.passId, listEvent.animated)) {
                        runWhenDetailsSettled()
                    }
                }
                .addTo(disposable)

        // Changes the stored value of the item at the event's position and shows eligibility only
        // for a non-zero id.
        RxBus.listen<ListEvent.PassIdChanged>()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { listEvent ->

                    listAdapter?.updateItemValue(listEvent.position, listEvent.passId)
                    if (!isValidPassId(listEvent.passId)) {
                        getDetailsView()?.hideEligibility()
                    } else {
                        getDetailsView()?.showEligibility()
                    }
                }
                .addTo(disposable)

        // Set only after every listener above is attached.
        listenersAttached = true
    }

    /**
     * Handles both directions: true slides the menu in and fades the bottom menu out, false does
     * the reverse; the bottom menu is left alone for a filtered list with a single item.
     */
    fun animateDetailsMenu(boo: Boolean) {
        setDetailsVisible(boo)
        // The menu is made visible in both directions so the slide-out can be seen;
        // onDetailsMenuAnimationEnd hides it again for filtered lists.
        ViewUtils.setVisible(detailsMenuView, true)
        updateDetailsMenuColor()
        val height = resources.getDimensionPixelSize(R.dimen.bottom_menu_height).toFloat()

        if (!boo) {
            if (trackedData?.customFilter != null) {
                ViewUtils.setVisible(shadowView, false)
            }
        }

        // The menu slides to 0 to show it, or down by bottom_menu_height to hide it, over 300 ms.
        detailsMenuView.animate()
                .translationY(if (boo) 0.0f else height)
                .setDuration(300L)
                .withEndAction { onDetailsMenuAnimationEnd(boo) }

        if (hasSingleGroup()) {
            return
        }
        bottomMenuView.animate()
                .alpha(if (!boo) 1.0f else 0.0f)
                .setDuration(300L)
                .withLayer()
    }

    // The bottom menu under the details menu takes no taps while the details are shown
    private fun setDetailsVisible(visible: Boolean) {
        bottomMenuView.isEnabled = !visible
    }

    fun onDetailsMenuAnimationEnd(boo: Boolean) {

        // The shadow comes back after each slide; filtered lists hide the menu and shadow again
        // once the menu has slid out.
        ViewUtils.setVisible(shadowView, true)

        if (trackedData?.customFilter != null && !boo) {
            ViewUtils.setVisible(detailsMenuView, false)
            updateDetailsMenuColor()
            ViewUtils.setVisible(shadowView, false)
        }
    }

    private fun flipPass(run: (() -> Unit)? = null) {
        CrashReporter.log2("flip pass")
        // Only the page that is currently fully visible is flipped.
        getDetailsView()?.flip()
    }

    fun removePassFromStore(pas: SdkPass) {

        // Writes the pass back through the store that holds it, when there is one, then asks the
        // nearest pass widget to refresh.
        PassStore.getStoreForPass(pas.pass)?.apply {
            updatePassInStore(pas.pass)
        }

        NearestPassService.requestWidgetRefresh()
    }

    fun updatePushSwitch(pass: SdkPass) {

        // Saves the pass first, then registers or unregisters its push to match the pass's own
        // push state.
        PassStore.getStoreForPass(pass.pass)?.apply {
            updatePassInStore(pass.pass)
        }

        if (pass.pass.isPushEnabled()) {
            PassPushManager.enablePassPush(pass.pass)
        } else {
            PassPushManager.disablePassPush(pass.pass)
        }

        // When push is enabled but app notifications are off, a dialog offers to open the system's
        // notification settings for this package.
        if (pass.pass.isPushEnabled()) {
            val notificationManager = NotificationManagerCompat.from(requireContext())
            if (!NotificationUtils.areNotificationsEnabled(notificationManager)) {
                ConfirmDialogFragment.Builder(requireContext())
                        .setTitle(R.string.notifications_disabled_warning)
                        .setPositiveText(R.string.option_yes)
                        .setNegativeText(R.string.option_no)
                        .setPositiveListener { dialog ->
                            dialog.dismiss()
                            val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("android.provider.extra.APP_PACKAGE",
                                            requireContext().packageName)
                            startActivity(intent)
                        }
                        .setNegativeListener { dialog ->
                            dialog.dismiss()
                        }
                        .show(parentFragmentManager)
            }
        }
    }

    fun hasSingleGroup(): Boolean {
        // True only for a filtered list with exactly one item; a missing adapter gives false.
        return trackedData?.customFilter != null && listAdapter?.getItems()?.size == 1
    }

    fun scrollAndOpenPass(position: Int, pendingPositionn: Int) {

        val layoutManager = this.layoutManager ?: return

        // Opens now when the row pendingPositionn is visible; otherwise it opens once the layout
        // manager's scroll ends.
        if (layoutManager.isItemVisible(pendingPositionn)) {
            return toggleDetailedView(position)
        } else {
            return layoutManager.setPendingAfterScroll { toggleDetailedView(position) }
        }
    }

    private fun restoreScrollPosition() {

        RecyclerScrollUtilsKt.smoothScrollToPosition(detailsRecyclerView, scrollTargetPosition)

        // The listener removes itself at the first idle state, then clears the target and allows
        // menu taps again.
        detailsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView.removeOnScrollListener(this)
                    scrollTargetPosition = 0
                    detailsMenuView.canClick = true
                }
            }
        })
    }

    fun scheduleDetailsScroll() {
        // Posted so the pager is laid out before scrolling; with no target, menu taps are allowed
        // at once.
        if (scrollTargetPosition > 0) {
            detailsRecyclerView.post { this.restoreScrollPosition() }
        } else {
            detailsMenuView.canClick = true
        }
    }

    fun tryOpenPassById(passId: Int, flag: Boolean): Boolean {

        // A scroll target that is still pending means an earlier open is running, so the call
        // reports success and does nothing.
        if (scrollTargetPosition != 0) return true

        setOpenPassAnimated(flag)

        val content = listAdapter?.getItems()

        // Menu taps stay blocked until the opening or its page scroll ends, including when the
        // pass is not found.
        detailsMenuView.canClick = false

        if (content != null) {

            // The first item whose pass typeCode equals the id is used.
            val targetPosition = content.indexOfFirst { it.pass.typeCode == passId }

            if (targetPosition == -1) {
                pendingOpenPassId = passId
                CrashReporter.log2("pendingOpenPassHash: ${targetPosition}")
                return false
            }

            val listItem = content[targetPosition]
            // The target page is size - position - 1: an item of size 3 at position 0 gives page
            // 2. For a group at adapter index 4 the check for visibility is on row 6, while index
            // 4 is toggled.
            scrollTargetPosition = listItem.size - listItem.position - 1
            val newPosition = if (listItem is PassGroupItem) {
                scrollTargetPosition
            } else 0

            // Any open details close before scrolling and opening.
            runWhenDetailsSettled {
                scrollAndOpenPass(targetPosition, newPosition + targetPosition)
            }

            return true
        }

        CrashReporter.log2("pendingOpenPassHash: content == null")
        // With no adapter yet the id waits for openPendingPass.
        pendingOpenPassId = passId
        return false
    }

    override fun onResume() {
        super.onResume()

        val detailsView = getDetailsView()

        // Push can be switched on the details view only when the engine and the push manager are
        // both active.
        detailsView?.pushEnabled = PushEngine.isEnabled() && PassPushManager.isPushActive()

        if (storeUpdateDisposable == null) {
            trackedData?.let { observeStoreUpdate(it) }
        }

        // A pass imported while away triggers a full reload.
        if (ImportPassRepository.pendingPass != null) {
            ImportPassRepository.pendingPass = null
            trackedData?.let { observePasses(it) }
        }

        // With details open, the list is left alone so their positions stay valid.
        if (detailsOpened) {
            return
        }

        // Changed list settings rebuild the list and redraw every row.
        if (listAdapter?.settingChanged() == true) {
            recyclerView.resetList()
            listAdapter?.update {
                listAdapter?.notifyDataSetChanged()
            }
        }

        trackedData?.let { reloadListIfChanged(it) }
    }

    fun reloadListIfChanged(data: TrackedData) {
        val adapter = listAdapter ?: return
        // The current pass count goes to the repository together with the filter.
        val passCount = adapter.getPassCount()

        passRepository?.reloadIfChanged(data, passCount)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { content ->
                    recyclerView.itemAnimator = null
                    // Queued inserts are dropped because the new content replaces the whole list.
                    pendingInserts.clear()
                    listAdapter?.updatePasses(content) {
                        updatePurchaseState(isAdapterEmpty())
                    }
                }
                ?.addTo(disposable)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pass_list, container, false)
    }

    override fun onDestroyView() {

        // Animations and pager listeners are stopped before the views go away.
        PassListAnimations.cancelAll()

        detailsRecyclerView.clearOnScrollListeners()

        detailsMenuView.animate().cancel()

        super.onDestroyView()

        // Subscriptions are cleared after the base class has finished with the view.
        disposable.clear()

        this.backPressCallback?.let {
            getBaseActivity()?.removeBackPressListener(it)
        }

        backPressCallback = null
    }

    override fun onPause() {
        super.onPause()

        // The store subscription runs only while resumed; onResume starts it again.
        storeUpdateDisposable?.dispose()
        storeUpdateDisposable = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before setupFragment or any details code runs.
        coordinatorLayout = view.findViewById(R.id.pass_list_coordinator_layout)!!

        // Ads start disabled until a pass list or partner check decides otherwise.
        updatePurchaseState(false)

        dismissDialogs()

        requestManager = Glide.with(this)

        // A state-restored fragment that is not visible to the user is restarted, and setup is
        // skipped for this view.
        if (null != savedInstanceState && !userVisibleHint) {
            FragmentUtilsKt.restartFragment(this, true)
            return
        }

        // The details menu starts off-screen, one menu height down, matching
        // animateDetailsMenu(false).
        detailsMenuView.translationY =
                resources.getDimensionPixelSize(R.dimen.bottom_menu_height).toFloat()

        setupFragment()
    }

    /**
     * Back is handled in order: panorama first, then seatmap, then closing the details with fast
     * close; false lets the activity handle it.
     */
    fun handleBackPressed(): Boolean {

        val panorama = panoramaFragment
        val seatmap = seatmapFragment

        if (panorama != null) {
            val activity = activity
            if (activity is BaseActivity) {
                activity.supportFragmentManager.beginTransaction()
                        .remove(panorama)
                        .commit()

                panoramaFragment = null
                return true
            }
        }

        if (seatmap != null) {
            val activity = activity
            if (activity is BaseActivity) {
                activity.supportFragmentManager.beginTransaction()
                        .remove(seatmap)
                        .commit()

                seatmapFragment = null
                return true
            }
        }

        if (detailsOpened) {
            val position = selectedPosition
            if (position != null) {
                PassListAnimations.setFastClose(true)
                toggleDetailedView(position)
                return true
            }
        }

        return false
    }

    companion object {

        /**
         * Zero means no pass id; PassIdChanged uses it to hide eligibility.
         */
        fun isValidPassId(passId: Long): Boolean {
            return passId != 0L
        }

        fun newInstance(): PassListFragment {
            return PassListFragment()
        }
    }
}
