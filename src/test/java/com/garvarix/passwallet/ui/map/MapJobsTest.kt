/*
 * Robolectric tests that import five store-card passes, restart MainActivity from a launcher
 * intent, and check the map tab's markers, a cluster tap, the location button, the filter dialog
 * and one pass's own map. Each test starts with startWithPasses, then reaches a GoogleMap through
 * openMapTab or the pass details menu. Every wait goes through await, which advances the paused
 * main looper before each check so posted fragment and map work can run. Marker positions are
 * compared as sorted two-decimal strings, so marker order does not matter.
 */
package com.garvarix.passwallet.ui.map

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.sdk.PassWalletManager
import com.garvarix.passwallet.ui.list.PassListActivity
import com.garvarix.passwallet.ui.main.MainActivity
import com.garvarix.passwallet.ui.main.dialog.MapFilterDialogFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The map tab of the main screen and a pass's own map, from the launcher as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {

    /**
     * A JUnit rule, so it wraps each test method.
     */
    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()

    // A store card of the given group with one place
    private fun passJson(serial: String, group: String, lat: Double, lng: Double) =
        "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.com.example.map\",\"serialNumber\":\"$serial\"," +
            "\"teamIdentifier\":\"TEAM\",\"organizationName\":\"$group\",\"description\":\"$group\",\"logoText\":\"$group\"," +
            "\"locations\":[{\"latitude\":$lat,\"longitude\":$lng}]," +
            "\"barcode\":{\"format\":\"PKBarcodeFormatQR\",\"message\":\"$serial\",\"messageEncoding\":\"iso-8859-1\"}," +
            "\"storeCard\":{\"primaryFields\":[{\"key\":\"name\",\"label\":\"NAME\",\"value\":\"$group\"}]}}"

    /**
     * Runs main-looper tasks due within the next 50 ms of Robolectric's paused clock; each await
     * poll calls it once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Idling inside the condition lets each poll move the looper forward, so async map callbacks
     * and fragment transactions get a chance to finish.
     */
    private fun await(done: () -> Boolean) = PassTestHost.await {
        idle()
        done()
    }

    // Four cafés in the centre of Oslo (one cluster) and a bakery in Bergen
    private fun startWithPasses(): MainActivity {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Imports start only after areAllStoresVerified returns true.
        await { PassbookController.getInstance().areAllStoresVerified() }
        val inbox = File(context.cacheDir, "inbox")
        // The four cafés differ by at most 0.0004° latitude and 0.0007° longitude, so each rounds
        // to "59.91,10.75"; the Bergen bakery is far away and keeps its own marker.
        val places = listOf(
            Triple("C1", "Cafe", 59.9110 to 10.7520), Triple("C2", "Cafe", 59.9112 to 10.7523),
            Triple("C3", "Cafe", 59.9114 to 10.7519), Triple("C4", "Cafe", 59.9111 to 10.7526),
            Triple("B1", "Bakery", 60.3913 to 5.3221)
        )
        for ((serial, group, at) in places) {
            val file = PassTestHost.pkpass(inbox, "$serial.pkpass", passJson(serial, group, at.first, at.second), false)
            val recorder = PassTestHost.Recorder()
            PassWalletManager.getInstance().importPass(file.absolutePath, recorder)
            // Each import is awaited before the next starts; the assertion message carries the
            // recorder's error if no pass came back.
            PassTestHost.await(recorder::isDone)
            assertNotNull("import: ${recorder.error}", recorder.pass)
        }
        // The first activity is torn down and a second one is built from an
        // ACTION_MAIN/CATEGORY_LAUNCHER intent, so each test sees a start with the passes already
        // stored.
        first.pause().stop().destroy()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun mapFragment(activity: FragmentActivity): MapFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<MapFragment>().first()

    /**
     * getMapAsync may call back later, so the map is captured in a local and await polls until it
     * is set.
     */
    private fun googleMap(fragment: MapFragment): GoogleMap {
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment).getMapAsync { map = it }
        await { map != null }
        return map!!
    }

    // The side menu's map entry
    private fun openMapTab(activity: MainActivity): GoogleMap {
        activity.findViewById<View>(R.id.sidemenu_title_map)!!.performClick()
        // The click commits the fragment asynchronously, so the wait is for a MapFragment whose
        // view exists.
        await { activity.supportFragmentManager.fragments.any { it is MapFragment && it.view != null } }
        return googleMap(mapFragment(activity))
    }

    /**
     * For example, the Bergen marker at 60.3913,5.3221 becomes "60.39,5.32"; sorting puts
     * "59.91,10.75" first.
     */
    private fun positions(map: GoogleMap) = map.getMarkers().map { "%.2f,%.2f".format(it.position.latitude, it.position.longitude) }.sorted()

    @Test
    fun theMapTabShowsAMarkerPerPlaceAndAClusterTapOpensItsPasses() {
        val activity = startWithPasses()
        val map = openMapTab(activity)
        // the Oslo cafés as one cluster, the Bergen bakery on its own
        await { positions(map) == listOf("59.91,10.75", "60.39,5.32") }

        // The cluster is the only marker below latitude 60, since Bergen sits at 60.39.
        val cluster: Marker = map.getMarkers().first { it.position.latitude < 60 }
        map.clickMarker(cluster)
        // nextStartedActivity returns the intent the marker click started; passKeys holds four
        // entries, one for each café.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PassListActivity::class.java.name, opened.component!!.className)
        assertEquals(4, opened.getStringArrayListExtra("passKeys")!!.size)
    }

    @Test
    fun theLocationButtonWithoutAFixLeavesTheMapWhereItIs() {
        val activity = startWithPasses()
        val map = openMapTab(activity)
        // Permission is granted and GPS is enabled, but no location is set, so the button finds no
        // fix.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the map has its markers and has fitted them in view
        await { positions(map) == listOf("59.91,10.75", "60.39,5.32") }
        // An extra idle after the markers appear lets the camera fit settle before the snapshot,
        // so only the button click could move it.
        idle()
        val before = map.cameraPosition
        mapFragment(activity).requireView().findViewById<View>(R.id.map_location_button)!!.performClick()
        idle()
        assertEquals(before, map.cameraPosition)
    }

    // The map page's filter button (taps half a second apart count), the dialog's list
    private fun openFilter(activity: MainActivity): ListView {
        val page = mapFragment(activity)
        // Advancing 500 ms first lets the tap pass the half-second gap between filter button taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        page.requireView().findViewById<View>(R.id.bottom_buttons)!!.findViewById<View>(R.id.navbar_right_button)!!
            .findViewById<View>(R.id.tutorial_button)!!.performClick()
        // The dialog is a child of the map fragment, so the wait checks that fragment's
        // childFragmentManager until the dialog has a view.
        await { page.childFragmentManager.fragments.filterIsInstance<MapFilterDialogFragment>().firstOrNull()?.view != null }
        return page.childFragmentManager.fragments.filterIsInstance<MapFilterDialogFragment>().first().requireView()
            .findViewById(R.id.filter_list)!!
    }

    /**
     * One Boolean for each adapter row, in row order.
     */
    private fun ticked(list: ListView) = (0 until list.adapter.count).map { list.isItemChecked(it) }

    /**
     * The row view is taken from the adapter with no convertView, and both the position and the id
     * are the row index.
     */
    private fun tap(list: ListView, row: Int) = list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())

    /**
     * The OK button is looked up through the list's parent view, and the wait holds until the
     * dialog fragment is gone from the map fragment's children.
     */
    private fun ok(activity: MainActivity, list: ListView) {
        (list.parent as View).findViewById<View>(R.id.filter_ok)!!.performClick()
        await { mapFragment(activity).childFragmentManager.fragments.none { it is MapFilterDialogFragment } }
    }

    @Test
    fun theMapFilterOpensAfterLeavingThePageAndItsRowsShowWhatTheMapShows() {
        val activity = startWithPasses()
        openMapTab(activity)
        // Switching to the live list and back makes the filter open on a map page that has been
        // left once.
        activity.findViewById<View>(R.id.sidemenu_title_live)!!.performClick()
        idle()
        val map = openMapTab(activity)
        await { positions(map).size == 2 }

        // "all", then the groups by name: Bakery, Cafe
        var list = openFilter(activity)
        assertEquals(listOf(true, true, true), ticked(list))
        // Rows are all, Bakery, Cafe; unticking Cafe also unticks "all", which leaves only Bakery
        // and the single Bergen marker.
        tap(list, 2)
        assertEquals(listOf(false, true, false), ticked(list))
        ok(activity, list)
        await { positions(map) == listOf("60.39,5.32") }

        list = openFilter(activity)
        assertEquals(listOf(false, true, false), ticked(list))
        // Tapping "all" ticks every row again, and both markers return.
        tap(list, 0)
        assertEquals(listOf(true, true, true), ticked(list))
        ok(activity, list)
        await { positions(map) == listOf("59.91,10.75", "60.39,5.32") }
    }

    @Test
    fun aPassMapFromItsDetailsShowsItsPlace() {
        val activity = startWithPasses()
        // The live list is the PassListFragment whose trackedData has listId 1; it shows all five
        // imported cards.
        val live = activity.supportFragmentManager.fragments
            .filterIsInstance<com.garvarix.passwallet.ui.list.PassListFragment>().first { it.trackedData?.listId == 1 }
        await { live.recyclerView.childCount == 5 }
        val list = live.recyclerView
        // Cards are matched by the serial of the pass bound to their view holder, not by their
        // position.
        val card = (0 until list.childCount).map { list.getChildAt(it) }.first {
            (list.getChildViewHolder(it) as com.garvarix.passwallet.ui.list.recycler.PassListViewHolder).boundPass?.serialNumber == "B1"
        }
        card.performClick()
        await { live.getDetailsView()?.pass?.serialNumber == "B1" }
        // The show-map entry in the details menu starts an activity rather than adding a fragment,
        // so the intent is read from the shadow.
        live.detailsMenuView.findViewById<View>(R.id.detail_show_map)!!.findViewById<View>(R.id.tutorial_button)!!.performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PassDetailMapActivity::class.java.name, intent.component!!.className)
        // The started intent is replayed into a new PassDetailMapActivity, whose map_fragment must
        // show only B1's place.
        val passMap = Robolectric.buildActivity(PassDetailMapActivity::class.java, intent).setup().get()
        val map = googleMap(passMap.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment)
        await { positions(map) == listOf("60.39,5.32") }
    }
}
