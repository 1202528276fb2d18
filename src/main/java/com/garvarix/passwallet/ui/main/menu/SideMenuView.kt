/*
 * Builds the side navigation menu. The view inflates its layout into itself, maps each entry's
 * click to a MenuAction, and keeps one of the live, archive, map or settings entries highlighted.
 * Every click goes through dispatchMenuAction, which passes the action to the optional
 * onMenuItemClicked callback and then logs it to analytics. Callers push per-section counts in
 * through applyMenuState or setIndicatorCounts, and can move the highlight with selectPage without
 * raising an action. On API 23 and lower, the entries' start drawables also get a tint that
 * follows the selected and pressed states.
 */
package com.garvarix.passwallet.ui.main.menu

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.analytics.menuTap
import com.garvarix.passwallet.sdk.SdkPass.PassType
import com.garvarix.passwallet.ui.main.MainActivity
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import com.garvarix.passwallet.utils.setStartDrawableTint
import com.garvarix.passwallet.utils.setVisible
import state.MenuState

import kotterknife.bindView

/**
 * Takes an AttributeSet, so it is meant to be inflated from XML; click wiring happens in
 * onFinishInflate, which the framework calls only on that path.
 */
internal class SideMenuView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val liveView: ViewGroup by bindView(R.id.sidemenu_title_live)
    private val archiveView: ViewGroup by bindView(R.id.sidemenu_title_arch)
    private val mapView: ViewGroup by bindView(R.id.sidemenu_title_map)

    private val liveIndicatorView: TextView by bindView(R.id.sidemenu_title_live_indicator)
    private val archiveIndicatorView: TextView by bindView(R.id.sidemenu_title_arch_indicator)
    private val mapIndicatorView: TextView by bindView(R.id.sidemenu_title_map_indicator)

    private val liveTitle: TextView by bindView(R.id.sidemenu_live_title)
    private val archiveTitle: TextView by bindView(R.id.sidemenu_archive_title)
    private val mapTitle: TextView by bindView(R.id.sidemenu_map_title)
    private val rateTitle: TextView by bindView(R.id.sidemenu_rate_title)
    private val privacyTitle: TextView by bindView(R.id.sidemenu_privacy_title)
    private val shareTitle: TextView by bindView(R.id.sidemenu_share_title)
    private val adsTitle: TextView by bindView(R.id.sidemenu_adv_title)
    private val settingsTitle: TextView by bindView(R.id.sidemenu_settings_title)

    private val settingsButton: ViewGroup by bindView(R.id.sidemenu_settings)
    private val removeAdsButton: ViewGroup by bindView(R.id.sidemenu_remove_ads)
    private val rateButton: ViewGroup by bindView(R.id.sidemenu_rate_this_app)
    private val privacyButton: ViewGroup by bindView(R.id.sidemenu_privacy)
    private val shareButton: ViewGroup by bindView(R.id.sidemenu_share)
    private val versionButton: ViewGroup by bindView(R.id.app_version_button)
    private val versionTitle: TextView by bindView(R.id.app_version)

    /**
     * When null, clicks still update the highlight and log analytics, but nothing else reacts.
     */
    var onMenuItemClicked: ((MenuAction) -> Unit)? = null

    init {
        this.orientation = LinearLayout.VERTICAL
        // With attachToRoot true, the layout's views become children of this view, so the lazily
        // bound views below resolve against them.
        LayoutInflater.from(context).inflate(R.layout.sidemenu, this, true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        liveView.apply {
            // Live is the initial highlight; each section click moves the highlight first and then
            // dispatches its action.
            isSelected = true
            setOnClickListener {
                setSelectedView(liveView)
                dispatchMenuAction(MenuAction.LiveSelected(PassType.Undefined))
            }
        }

        archiveView.setOnClickListener {
            setSelectedView(archiveView)
            dispatchMenuAction(MenuAction.ArchiveSelected(PassType.Undefined))
        }

        mapView.setOnClickListener {
            setSelectedView(mapView)
            dispatchMenuAction(MenuAction.MapSelected(PassType.Undefined))
        }

        settingsButton.setOnClickListener {
            dispatchMenuAction(MenuAction.SettingsClicked)
        }

        removeAdsButton.setOnClickListener {
            dispatchMenuAction(MenuAction.RemoveAdsClicked)
        }

        rateButton.setOnClickListener {
            dispatchMenuAction(MenuAction.RateClicked)
        }

        shareButton.setOnClickListener {
            dispatchMenuAction(MenuAction.ShareClicked)
        }

        privacyButton.setOnClickListener {
            dispatchMenuAction(MenuAction.PrivacyClicked)
        }

        versionButton.setOnClickListener {
            dispatchMenuAction(MenuAction.VersionClicked)
        }

        // tint `selected` color to drawables on view
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // ColorStateList uses the first state set that matches, and the empty set matches
            // everything, so it must stay last as the fallback. A view that is both selected and
            // pressed gets the selected colour.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            )

            // Colours line up index by index with the states above: selected uses
            // sideMenuActiveIconColor, while pressed and default both use colorAccent.
            val textColors = context.theme.let {
                intArrayOf(
                    it.resolveThemeAttributeData(R.attr.sideMenuActiveIconColor),
                    it.resolveThemeAttributeData(R.attr.colorAccent),
                    it.resolveThemeAttributeData(R.attr.colorAccent)
                )
            }.let {
                ColorStateList(states, it)
            }

            liveTitle.setStartDrawableTint(textColors)
            archiveTitle.setStartDrawableTint(textColors)
            mapTitle.setStartDrawableTint(textColors)
            rateTitle.setStartDrawableTint(textColors)
            shareTitle.setStartDrawableTint(textColors)
            privacyTitle.setStartDrawableTint(textColors)
            adsTitle.setStartDrawableTint(textColors)
            settingsTitle.setStartDrawableTint(textColors)

            // The footer gets one colour for every state, so its icon does not react to selection
            // or press.
            val footerColor = context.theme.let {
                it.resolveThemeAttributeData(R.attr.feedbackTintColor)
            }.let {
                ColorStateList.valueOf(it)
            }
            versionTitle.setStartDrawableTint(footerColor)
        }
    }

    /**
     * Marks only the matching one of the four highlightable views as selected and clears the rest;
     * passing any other view clears all four.
     */
    fun setSelectedView(viewGroup: ViewGroup) {
        liveView.visibility
        liveView.isSelected = viewGroup == liveView
        archiveView.isSelected = viewGroup == archiveView
        mapView.isSelected = viewGroup == mapView
        // The settings click itself does not call this method; the settings entry is highlighted
        // only through selectPage.
        settingsButton.isSelected = viewGroup == settingsButton
    }

    /**
     * The callback runs before logging, and the log happens whether or not a callback is set.
     */
    fun dispatchMenuAction(menuAction: MenuAction) {
        onMenuItemClicked?.invoke(menuAction)
        Analytics.instance.logMenuTap(menuTap(menuAction))
    }

    fun setRemoveAdsVisible(visible: Boolean) {
        removeAdsButton.setVisible(visible)
    }

    fun applyMenuState(menuState: MenuState) {
        setIndicatorCounts(
            menuState.liveCounts,
            menuState.archiveCounts,
            menuState.mapCounts,
        )
    }

    /**
     * Each indicator shows the sum of its array, so [2, 3, 1] displays "6" and an empty array
     * displays "0".
     */
    fun setIndicatorCounts(liveCounts: IntArray, archiveCounts: IntArray, mapCounts: IntArray) {
        liveIndicatorView.text = liveCounts.sum().toString()
        archiveIndicatorView.text = archiveCounts.sum().toString()
        mapIndicatorView.text = mapCounts.sum().toString()
    }

    /**
     * Changes only the highlight: it neither invokes onMenuItemClicked nor logs analytics. The
     * when has no else branch, so it must cover every Pages value.
     */
    fun selectPage(page: MainActivity.Pages) {
        val view: ViewGroup = when (page) {
            MainActivity.Pages.LIVE_PASSES_PAGE -> liveView
            MainActivity.Pages.ARCHIVED_PASSES_PAGE -> archiveView
            MainActivity.Pages.MAP_PAGE -> mapView
            MainActivity.Pages.SETTINGS_PAGE -> settingsButton
        }
        setSelectedView(view)
    }
}
