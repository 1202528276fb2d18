/*
 * Decides which companion apps to offer for a pass, keeping only those the device can get from the
 * Play Store or already has. initialize builds the single instance, which takes one snapshot of
 * installed packages; every later isInstalled check scans that snapshot. getAssociatedApps tries
 * the apps the pass declares and falls back to a built-in table keyed by passTypeIdentifier, and
 * both paths go through filterInstalledApps.
 */
package com.garvarix.passwallet.data.pass

import android.content.Context
import android.content.pm.ApplicationInfo
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.common.dataobjects.AssociatedAppsItem
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.sdk.SdkPass

class AssociatedAppsFinder private constructor(context: Context) {
    private var installedApps: List<ApplicationInfo>? = null
    init { loadInstalledApps(context) }

    companion object {
        private lateinit var instance: AssociatedAppsFinder
        /**
         * initialize must run first; calling this before then throws, because the lateinit
         * instance is still unset.
         */
        fun getInstance(): AssociatedAppsFinder {
            return instance
        }

        /**
         * Each call replaces the instance and so takes a fresh installed-apps snapshot.
         */
        fun initialize(context: Context) {
            instance = AssociatedAppsFinder(context)
        }
    }

    /**
     * Unknown identifiers yield an empty list; an entry with an empty second id can only be kept
     * through its first id.
     */
    fun getKnownAppsForPass(pass: Pass): List<AssociatedAppsItem> {
        val associatedAppsItems = when (pass.passTypeIdentifier) {

            "pass.com.lufthansa.mbp" -> listOf(
                // these are the packagenames of both Google Play and Amazon Appstore
                AssociatedAppsItem("Lufthansa", "com.lufthansa.android.lufthansa", "com.lufthansa.android.lufthansa"),
                AssociatedAppsItem("Lufthansa Quartett", "com.lufthansa.lhquartett", ""))

            "pass.germanwings.boardingpass" -> listOf(AssociatedAppsItem("Germanwings", "com.germanwings.android", ""))

            "pass.com.renfe.Renfe-Abonos" -> listOf(AssociatedAppsItem("RenfeTicket", "com.renfe.wsm", ""))

            "pass.booking.swiss.com" -> listOf(AssociatedAppsItem("SWISS", "com.yoc.swiss.swiss", ""))

            "pass.com.ticketea.eticket" -> listOf(AssociatedAppsItem("ticketea CheckPoint", "com.ticketea.checkpoint", ""))

            "pass.com.wizzair.WizzAirApp.BoardingCard" -> listOf(AssociatedAppsItem("Wizz Air", "com.wizzair.WizzAirApp", ""))

            else -> listOf()
        }

        return filterInstalledApps(associatedAppsItems)
    }

    fun getAssociatedApps(sdkPass: SdkPass): List<AssociatedAppsItem> {
        var apps = getAssociatedAppsFromPass(sdkPass.pass)

        // The table is also used when the pass declares apps but none survive filtering, not only
        // when it declares none.
        if (apps.isEmpty()) {
            apps = getKnownAppsForPass(sdkPass.pass)
        }

        return apps
    }

    fun getAssociatedAppsFromPass(pass: Pass): List<AssociatedAppsItem> {
        return filterInstalledApps(pass.associatedAppsItems.map { it as AssociatedAppsItem })
    }

    // Keeps items that can be obtained from Google Play or are already installed
    fun filterInstalledApps(itemsList: List<AssociatedAppsItem>): List<AssociatedAppsItem> {
        val filtered: MutableList<AssociatedAppsItem> = ArrayList()

        for (item in itemsList) {
            val idGP = item.idGooglePlay
            val idA = item.idAmazon
            var addItem: Boolean

            // With a Play Store, a non-empty first id is enough even if that app is not installed;
            // without one, the item stays only if either id is installed. Example: an empty
            // idGooglePlay and an uninstalled idAmazon drop the item.
            if (isGooglePlayEnabled() && !idGP.isNullOrEmpty()) {
                addItem = true
            } else if (!idGP.isNullOrEmpty() && isInstalled(idGP)) {
                addItem = true
            } else {
                addItem = !idA.isNullOrEmpty() && isInstalled(idA)
            }

            if (addItem) {
                filtered.add(item)
            }
        }

        return filtered
    }

    fun isGooglePlayEnabled(): Boolean {
        return PassWalletApplication.hasPlayStore()
    }

    fun getInstalledPackageIds(appItem: AssociatedAppsItem): ArrayList<String> {
            val results = ArrayList<String>()
            val idGP = appItem.idGooglePlay
            val idA = appItem.idAmazon

            if (!idGP.isNullOrEmpty() && isInstalled(idGP)) {
                results.add(idGP)
            }

            // The contains check keeps a single entry when both ids name the same installed
            // package.
            if (!idA.isNullOrEmpty() && isInstalled(idA) && !results.contains(idA)) {
                results.add(idA)
            }

            return results
        }

    fun isInstalled(targetPackage: String): Boolean {
        // A null snapshot counts as nothing installed; otherwise the scan walks every listed
        // application.
        val apps = installedApps ?: return false
        for (pInfo in apps) {
            if (pInfo.packageName == targetPackage) {
                return true
            }
        }
        return false
    }

    fun loadInstalledApps(context: Context) {
        try {
            installedApps = context.packageManager.getInstalledApplications(0)
        } catch (e: Exception) {
            installedApps = ArrayList()
            e.printStackTrace()
        }
    }


}
