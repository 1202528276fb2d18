/*
 * Drives MainActivity under Robolectric to check the remove-ads side-menu entry and the events the
 * app hands to the Amplitude client. Each test starts the activity through `launch`, acts on its
 * views, then waits in `awaitEvent` for an event of a given type in the shared `events` list. That
 * list and the billing client's static `purchases` list belong to process-wide objects, so the
 * first is cleared before each test and the second after it, to keep one test's data out of the
 * next.
 */
package com.garvarix.passwallet.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.main.dialog.SortDialogFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** "Remove ads" through the app's billing flow, and the app's analytics events as Amplitude receives them. */
@RunWith(RobolectricTestRunner::class)
class AdsAndAnalyticsJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()
    private val events = Amplitude.getInstance().events

    @Before
    fun forgetEarlierEvents() {
        events.clear()
    }

    @After
    fun forgetPurchases() {
        BillingClient.purchases.clear()
    }

    /**
     * The default is the launcher's MAIN/LAUNCHER intent; setClassName makes any passed intent
     * explicit for MainActivity, so a caller's VIEW intent reaches it too. setup() runs the
     * lifecycle through resume before the activity is returned.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(context, MainActivity::class.java.name))
            .setup().get()

    private fun await(done: () -> Boolean) = PassTestHost.awaitClock { done() }

    /**
     * Waits until at least one event of this type exists, then returns the first one, so with
     * duplicates the earliest recorded event wins.
     */
    private fun awaitEvent(type: String): AmplitudeClient.Event {
        await { events.any { it.type == type } }
        return events.first { it.type == type }
    }

    @Test
    fun removeAdsRunsThePurchaseFlowToItsUnpaidEnd() {
        val activity = launch()
        val removeAds = activity.findViewById<View>(R.id.sidemenu_remove_ads)!!
        assertEquals(View.VISIBLE, removeAds.visibility)

        removeAds.performClick()
        val purchase = awaitEvent("Purchase").properties
        assertEquals("false", purchase.getString("success"))
        // Read without waiting: the Purchase event was awaited just above, and this line expects
        // the Menu tap to have been recorded by then.
        assertEquals("remove-adverts", events.first { it.type == "Menu" }.properties.getString("tap"))
        assertEquals(View.VISIBLE, removeAds.visibility)
        assertFalse(activity.getPurchaseInfo().isPurchased)
    }

    @Test
    fun aPurchaseNotSignedWithTheAppsKeyIsRefused() {
        // The order JSON the billing client will report as an existing purchase of "remove_ads"
        // when the app asks at start.
        val order = JSONObject().put("productId", "remove_ads").put("purchaseToken", "token-1").put("purchaseState", 0)
        // The second argument is the purchase's signature, which was not made with the app's key,
        // so the app must not treat "remove_ads" as bought.
        BillingClient.purchases.add(Purchase(order.toString(), "c2lnbmVkIGVsc2V3aGVyZQ=="))

        // the app asks for its purchases as it starts; the answer is handled on the main looper
        val activity = launch()
        // Runs the queued main-looper tasks so the purchases answer is handled before the side
        // menu and purchase state are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sidemenu_remove_ads)!!.visibility)
        assertFalse(activity.getPurchaseInfo().isPurchased)
    }

    @Test
    fun anOpenedPassReachesAnalyticsAsANewPass() {
        val json = PassTestHost.passJson("A1", "Jane")
        val file = PassTestHost.pkpass(File(context.cacheDir, "inbox"), "A1.pkpass", json, false)
        // The pkpass MIME type with a file URI is how a file opened by tap reaches the app, which
        // the "open-by-tap" source below expects.
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.apple.pkpass"))

        val added = awaitEvent("New pass").properties
        assertEquals("open-by-tap", added.getString("source"))
        assertEquals("generic", added.getString("pass-type"))
        assertEquals("Example Org", added.getString("organization-name"))
    }

    @Test
    fun theSortDialogsChoiceReachesAnalytics() {
        val activity = launch()
        // The list fragments are looked up only after every store is verified.
        await { PassbookController.getInstance().areAllStoresVerified() }
        // The fragment whose tracked list id is 1 is the live list; first() fails the test if none
        // is attached.
        val live = activity.supportFragmentManager.fragments.filterIsInstance<PassListFragment>()
            .first { it.trackedData?.listId == 1 }
        // the sort button takes one tap per 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The navbar's right button is a container; the clickable view inside it is its
        // tutorial_button child.
        live.requireView().findViewById<View>(R.id.navbar_right_button)!!.findViewById<View>(R.id.tutorial_button)!!
            .performClick()
        // The sort dialog is a child fragment of the list page and shows later than the click, so
        // the test waits until its view exists.
        await { live.childFragmentManager.fragments.filterIsInstance<SortDialogFragment>().firstOrNull()?.view != null }
        val dialog = live.childFragmentManager.fragments.filterIsInstance<SortDialogFragment>().first().requireView()
        dialog.findViewById<View>(R.id.sort_group_az)!!.performClick()
        dialog.findViewById<View>(R.id.sort_ok)!!.performClick()

        // Choosing A–Z and OK should log the chosen sorting together with the "all" pass-type
        // filter.
        val sort = awaitEvent("Pass sort dialog").properties
        assertEquals("az", sort.getString("sorting"))
        assertEquals("all", sort.getString("pass-type"))
    }
}
