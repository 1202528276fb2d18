/*
 * Translates UI menu choices, SDK pass types, sort orders and barcode format flags into the
 * Analytics enum values or strings sent as event parameters. Each function is a pure, stateless
 * lookup with no calls between them. Most are exhaustive `when` expressions, so they return a
 * value for every input. Only actionBarTap can return null, and barcodeFormatName falls back to a
 * fixed string.
 */
@file:JvmName("AnalyticsMapper")

package com.garvarix.passwallet.analytics

import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.SortOrder
import com.garvarix.passwallet.ui.main.menu.MenuAction
import com.garvarix.passwallet.ui.main.menu.MenuDestination

internal fun actionBarTap(menuAction: MenuDestination): Analytics.ActionBarTap? {
    // Only three destinations map to a tap type; every other destination yields null, so callers
    // must null-check the result.
    return when (menuAction) {
        is MenuDestination.SecondDestination -> Analytics.ActionBarTap.MENU
        is MenuDestination.ThirdDestination -> Analytics.ActionBarTap.BARCODE_SCAN
        is MenuDestination.FourthDestination -> Analytics.ActionBarTap.DEVICE_SCAN
        else -> null
    }
}

internal fun menuTap(menuAction: MenuAction): Analytics.MenuTap {
    // The `when` has no else branch and is used as a value, so it must cover every MenuAction
    // case. A new case therefore fails to compile until it is mapped here.
    return when (menuAction) {
        is MenuAction.LiveSelected -> Analytics.MenuTap.LIVE
        is MenuAction.MapSelected -> Analytics.MenuTap.MAP
        is MenuAction.ArchiveSelected -> Analytics.MenuTap.ARCHIVE
        is MenuAction.RateClicked -> Analytics.MenuTap.RATE
        is MenuAction.ShareClicked -> Analytics.MenuTap.SHARE
        is MenuAction.RemoveAdsClicked -> Analytics.MenuTap.REMOVE_ADS
        is MenuAction.SettingsClicked -> Analytics.MenuTap.SETTINGS
        is MenuAction.PrivacyClicked -> Analytics.MenuTap.PRIVACY
        is MenuAction.VersionClicked -> Analytics.MenuTap.FEEDBACK
    }
}

fun passTypeOption(type: SdkPass.PassType): Analytics.PassTypeOption {
    return when (type) {
        SdkPass.PassType.Generic -> Analytics.PassTypeOption.GENERIC
        SdkPass.PassType.Coupon -> Analytics.PassTypeOption.COUPON
        SdkPass.PassType.StoreCard -> Analytics.PassTypeOption.STORE_CARD
        SdkPass.PassType.EventTicket -> Analytics.PassTypeOption.EVENT
        SdkPass.PassType.BoardingPass -> Analytics.PassTypeOption.BOARDING
        // An undefined pass type is reported under the ALL option rather than given a category of
        // its own.
        SdkPass.PassType.Undefined -> Analytics.PassTypeOption.ALL
    }
}

// Maps a barcode format bit flag to its name
fun barcodeFormatName(format: Int): String {
    // Only exact single-flag values match, so a combined value such as 3 (1 | 2) or 0 falls
    // through to "unknown".
    return when (format) {
        256 -> "QR_CODE"
        2 -> "CODE_39"
        4 -> "CODE_93"
        1 -> "CODE_128"
        512 -> "UPC_A"
        64 -> "EAN_8"
        32 -> "EAN_13"
        1024 -> "UPC_E"
        2048 -> "PDF417"
        4096 -> "AZTEC"
        16 -> "DATA_MATRIX"
        8 -> "CODABAR"
        128 -> "ITF"

        else -> "unknown"
    }
}

fun sortOption(sort: SortOrder): Analytics.SortOption {
    // Exhaustive over SortOrder, so a new sort order must be added here or the expression no
    // longer compiles.
    return when (sort) {
        SortOrder.SORT_RELEVANT_NEWEST -> Analytics.SortOption.DATE_NEWEST
        SortOrder.SORT_RELEVANT_OLDEST -> Analytics.SortOption.DATE_OLDEST
        SortOrder.SORT_ALPHA_ASC -> Analytics.SortOption.AZ
        SortOrder.SORT_ALPHA_DES -> Analytics.SortOption.ZA
        SortOrder.SORT_IMPORT_NEWEST -> Analytics.SortOption.IMPORT_NEWEST
        SortOrder.SORT_IMPORT_OLDEST -> Analytics.SortOption.IMPORT_OLDEST
    }
}
