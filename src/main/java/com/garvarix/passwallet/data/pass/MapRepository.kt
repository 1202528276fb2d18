/*
 * Holds the map state for passes. Passes are grouped by display name into checkable clusters, and
 * the repository tracks which type codes are visible. Map items, one per location of each visible
 * pass, are pushed to a BehaviorSubject. getClusterObservable creates that subject and then runs
 * refreshClusters, which rebuilds the state and collects items on the io scheduler. A selected
 * pass stops both the stored list and the groups from being replaced, and limits visibility to its
 * own type code.
 */
package com.garvarix.passwallet.data.pass

import android.annotation.SuppressLint
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.utils.equalsSets
import com.google.android.gms.maps.model.LatLng
import cluster.MapPassItem as PassClusterItem
import com.garvarix.passwallet.data.pass.model.PassCluster
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class MapRepository {
    private var passesByGroup = linkedMapOf<String, List<SdkPass>>()
    private var passes = arrayListOf<SdkPass>()
    /**
     * Holds typeCode values, so passes that share a type code are shown or hidden together.
     */
    private var visiblePassIds = hashSetOf<Int>()

    private var selectedPass: SdkPass? = null
    /**
     * Its name is null, and compareValues sorts null before any name, so it stays at index 0 after
     * sorting.
     */
    private val allCluster = PassCluster(null, true)
    private var clusters = arrayListOf<PassCluster>()

    private var clustersSubject: BehaviorSubject<ArrayList<PassClusterItem>>? = null

    fun clearSelectedPass() {
        selectedPass = null
    }

    private fun collectClusterItems(items: List<SdkPass>): ArrayList<PassClusterItem> {
        val result = arrayListOf<PassClusterItem>()

        for (sdkPass in items) {
            val passId: Int = sdkPass.typeCode
            if (!visiblePassIds.contains(passId)) {
                continue
            }

            // Each location becomes one item, so a visible pass with three locations yields three
            // map markers.
            val locations = sdkPass.getLocationItems(Settings.getInstance().isIBeaconLocations)
            for (locationItem in locations) {
                result.add(PassClusterItem(sdkPass, LatLng(locationItem.latitude, locationItem.longitude)))
            }
        }

        return result
    }

    fun getClusters(): List<PassCluster> {
        return clusters
    }

    /**
     * The checked array must line up with clusters. Index 0 is the all cluster and adds no ids by
     * itself, while the other indexes add their group's type codes.
     */
    fun setCheckedClusters(checked: BooleanArray) {
        visiblePassIds.clear()

        for (i in checked.indices) {
            clusters[i].checked = checked[i]

            if (checked[i] && i > 0) {
                val clusterName = clusters[i].name
                if (clusterName != null) {
                    val clusterPasses = passesByGroup[clusterName] ?: return
                    visiblePassIds.addAll(clusterPasses.map { it.typeCode })
                }
            }
        }

        // Passing addMap as false keeps the groups as they are and recomputes only visibility and
        // items.
        refreshClusters(passes, false)
    }

    private fun refreshClusters(passes: List<SdkPass>, addMap: Boolean) {
        updateClusters(addMap, passes)
        loadIcons(passes)
    }

    class ClusterNameComparator : Comparator<PassCluster> {
        override fun compare(o1: PassCluster, o2: PassCluster): Int {
            return compareValues(o1.name, o2.name)
        }
    }

    @Synchronized
    fun updateClusters(addMap: Boolean, passes: List<SdkPass>) {
        // The comparison is made before this.passes is overwritten, so it checks the new list
        // against the previous one.
        val passesAreEqualsAsSets = ArrayList(passes).equalsSets(this.passes)
        if (selectedPass == null) {
            this.passes = ArrayList(passes)
        }

        if (passesAreEqualsAsSets == false && addMap && selectedPass == null) {
            clusters.clear()
            passesByGroup.clear()

            allCluster.checked = true
            clusters.add(allCluster)

            // groupByTo fills the LinkedHashMap that mutableMapOf returns, which is why the cast
            // below holds and group order follows first appearance.
            val sdkPasses: Map<String, MutableList<SdkPass>> = passes.groupByTo(mutableMapOf()) { it.displayName }

            passesByGroup = sdkPasses as LinkedHashMap<String, List<SdkPass>>

            for (clusterName in sdkPasses.keys) {
                val cluster = PassCluster(clusterName, true)
                clusters.add(cluster)
            }

            if (clusters.size > 1) {
                clusters.sortWith(ClusterNameComparator())
            }

            visiblePassIds.clear()
        }

        // While the all cluster is checked, every pass with at least one location becomes visible,
        // on top of any group choices.
        for (pass in passes) {
            val locationItems = pass.getLocationItems(Settings.getInstance().isIBeaconLocations)
            val realLocationsCount = locationItems?.size ?: 0

            if (realLocationsCount > 0 && allCluster.checked) {
                if (!visiblePassIds.contains(pass.typeCode)) {
                    visiblePassIds.add(pass.typeCode)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun loadIcons(passList: List<SdkPass>) {
        Observable.fromCallable<ArrayList<PassClusterItem>> {
            collectClusterItems(passList)
        }.subscribeOn(Schedulers.io())
            .subscribe({
                // If no subject has been created yet, the collected items are dropped.
                clustersSubject?.also { cl ->
                    cl.onNext(it)
                }
            }, {
                it.printStackTrace()
            })
    }

    fun getClusterObservable(passes: List<SdkPass>, addMap: Boolean): Observable<ArrayList<PassClusterItem>> {
        // Each call replaces the subject, so observables returned by earlier calls receive no
        // further items.
        val subject = BehaviorSubject.create<ArrayList<PassClusterItem>>()
        clustersSubject = subject
        refreshClusters(passes, addMap)
        return subject
    }

    fun selectPass(pass: SdkPass) {
        // After selection, updateClusters no longer replaces the stored passes or rebuilds groups
        // until clearSelectedPass is called.
        selectedPass = pass
        visiblePassIds.clear()
        visiblePassIds.add(pass.typeCode)
    }
}
