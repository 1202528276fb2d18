/*
 * Tracks the beacon notifications currently shown, one per matched pass and beacon UUID, and
 * reconciles them on each ranging result. onBeaconsRanged builds "id1_id2_id3" keys from the
 * scanned beacons and compares them with each pass's beacon uniqueKey. For a match it records the
 * last location on the stored pass and shows a notification when the pair is new. Pairs no longer
 * seen are hidden, and entries is replaced by the new set. A new pair suppresses that pass's
 * nearest-pass notification through NearestPassService's notifier, and a dropped pair releases it.
 * Notification IDs are passHash + beaconHash everywhere.
 */
package com.garvarix.passwallet.notification.local

import android.app.Notification
import android.graphics.Bitmap
import android.location.Location
import androidx.core.app.NotificationCompat
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.dataobjects.LocationDictionaryItem
import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.Beacon2
import com.garvarix.passwallet.sdk.datatype.PassLocation
import com.garvarix.passwallet.widget.NearestPassService
import logging.Logger
import app.sync.SyncEngine
import org.altbeacon.beacon.Beacon
import java.io.Serializable
import java.util.Date

class PassBeaconNotification private constructor() : PassNotificationBase(R.drawable.noti_offer) {

    companion object {
        private val TAG2 = PassBeaconNotification::class.java.simpleName
        private var instance : PassBeaconNotification? = null

        /**
         * The instance is created on first call and then reused, so entries persists between
         * ranging callbacks.
         */
        fun getInstance() : PassBeaconNotification {
            return instance ?: PassBeaconNotification().also {
                instance = it
            }
        }

        private fun logBeaconMessage(message: String) {
            Logger.log(TAG2, "[BEACON] $message")
        }
    }

    /**
     * Holds the pairs whose notifications are showing, and onBeaconsRanged replaces the whole list
     * each call.
     */
    var entries : ArrayList<Entry> = arrayListOf()

    override fun buildNotification(notificationBuilder: NotificationCompat.Builder, title: String?, text: String?, icon: Bitmap?): Notification {
        return buildBigTextNotification(notificationBuilder, title, text )
    }

    /**
     * Identifies one shown notification. equals compares both hashes, so contains and remove work
     * by value rather than by reference.
     */
    class Entry(private val passHash: Int, private val beaconHash: Int) : Serializable {

        val beaconHash1: Int
            get() = beaconHash

        val passHash1: Int
            get() = passHash

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (Entry::class.java != other?.javaClass) return false

            other as Entry

            if (beaconHash != other.beaconHash) return false
            if (passHash != other.passHash) return false

            return true
        }

        override fun hashCode(): Int {
            // The hash is the sum of the two values, which is also the notification ID. For
            // example, (10, 5) and (5, 10) both hash to 15 but are not equal.
            var result = beaconHash
            result += passHash
            return result
        }
    }

    /**
     * True when any shown entry has this pass's typeCode, whichever beacon it came from.
     */
    fun isShowing(aPass : SdkPass) = entries.any { it.passHash1 == aPass.typeCode }

    /**
     *
     * @param beacons - list of nearby beacons
     */
    fun onBeaconsRanged(beacons: Collection<Beacon>, lastLocation: Location?) {
        // Starts empty each call, so an empty beacons collection causes every currently shown
        // notification to be hidden below.
        val newEntries : ArrayList<Entry> = arrayListOf()

        if ( !beacons.isEmpty() ) {

            val beaconUUIDsToTest = hashSetOf<String>()

            // One try covers the whole loop, so if a beacon throws, the keys built before it are
            // kept and the remaining beacons are skipped.
            try {
                //extract UUIDs
                beacons.forEach {
                    // Lowercases id1 and trims spaces and control characters from both ends, so
                    // id1 " ABC " with id2 1 and id3 2 gives "abc_1_2".
                    beaconUUIDsToTest.add(StringBuilder(it.id1.toString().toLowerCase().trim { c -> c <= ' ' })
                            .append('_')
                                   .append(it.id2.toInt())
                                               .append('_')
                                                          .append(it.id3.toInt()).toString())

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (beaconUUIDsToTest.size > 0) {
                // If the SDK or its passes are unavailable, the method returns here, before
                // entries is reconciled, so nothing is hidden on this call.
                val passes = PassWalletSdk.getInstance()?.getPasses(1) ?: return

                for (pass in passes) {
                    for (beacon in pass.beacons) {
                        if ( beaconUUIDsToTest.contains(beacon.uniqueKey) ) {
                            recordLocationVisit(lastLocation, pass, beacon)

                            // The entry uses the hash of the proximity UUID, not of the full key,
                            // so beacons that share a UUID in the same pass map to the same entry.
                            newEntries.add(Entry(pass.typeCode, beacon.proximityUUID.hashCode()))

                            logBeaconMessage( "pass matching beacon found : '${beacon.relevantText}'" )
                            logBeaconMessage( "pass matching beacon found entries contains: ${entries.contains(Entry(pass.typeCode, beacon.proximityUUID.hashCode()))}" )

                            // Only a pair missing from entries is shown. For example, typeCode 100
                            // with UUID hash 7 posts ID 107 after the pass's nearest notification
                            // is suppressed.
                            if ( !(entries.contains(Entry(pass.typeCode, beacon.proximityUUID.hashCode()))) ) {
                                NearestPassService.getNotifier().updateSuppressed(pass.typeCode, true)
                                showBeaconNotification(pass, beacon, pass.typeCode + beacon.proximityUUID.hashCode())
                            }

                            // Only the first matching beacon of each pass counts, so a pass adds
                            // at most one entry per scan.
                            break
                        }
                    }
                }
            }
        }

        // Collects the pass hashes here so suppression is released only after entries holds the
        // new set.
        val passHashesToRemove = arrayListOf<Int>()

        //cancel notifications which are not shown anymore
        entries.forEach {
            if ( !newEntries.contains(it) ) {
                // Hides the notification using the same summed ID that showBeaconNotification was
                // given.
                hideNotification(it.passHash1 + it.beaconHash1)
                passHashesToRemove.add(it.passHash1)
            }
        }

        //update visible notifications list
        entries = newEntries

        for (i in passHashesToRemove) {
            NearestPassService.getNotifier().updateSuppressed(i, false)
        }
    }

    /**
     * Adds the last location to the stored pass only when the fix is known and its accuracy is at
     * most 25 m, and only when no saved point lies within 20 m. For example, a fix with 10 m
     * accuracy 15 m from a saved point is skipped, and one 30 m away is added.
     */
    private fun recordLocationVisit(lastLocation: Location?, pass: SdkPass, beacon: Beacon2, ) {
        val store = PassStore.getStore(1)

        // The pass is looked up by guid in store 1, and if none is found nothing is recorded.
        store.findPassByFolderName(pass.guid)?.also {
            var modified = false

            lastLocation?.also { location ->
                val thisLocationIsAlreadyInList = it.locations.any { locationDictionaryItem ->
                    if (locationDictionaryItem !is LocationDictionaryItem) {
                        // Elements that are not LocationDictionaryItem never count as nearby.
                        return@any false
                    }

                    // The provider name is left empty because distanceTo uses only the
                    // coordinates.
                    val loc2 = Location("")
                    loc2.latitude = locationDictionaryItem.latitude
                    loc2.longitude = locationDictionaryItem.longitude

                    val distance = location.distanceTo(loc2)

                    distance <= 20.0f
                }

                if (!thisLocationIsAlreadyInList && lastLocation.accuracy <= 25f) {
                    val locationData = PassLocation(lastLocation.latitude, lastLocation.longitude,
                            lastLocation.altitude, beacon.relevantText, 1, Date().time)
                    it.addLocation(LocationDictionaryItem.fromLocationData(locationData))
                    modified = true
                }
            }

            // The pass is saved and uploaded only when a location was actually added.
            if (modified) {
                store.updatePassInStore(it)
                SyncEngine.getInstance().uploadJson(it, 1)
            }
        }
    }

    fun cancelAllEntries() {
        entries.forEach {
            hideNotification(it.passHash1 + it.beaconHash1)
        }

        entries.clear()
    }

    /**
     * Removes and hides one pair for every beacon of the pass, whether or not that pair was
     * showing.
     */
    fun cancelPassNotifications(pass: SdkPass) {
        pass.beacons.forEach {
            entries.remove(Entry(pass.typeCode, it.proximityUUID.hashCode()))
            hideNotification(pass.typeCode + it.proximityUUID.hashCode())
        }
    }
}
