/*
 * Keeps a local table of partner records in sync with the server and uses it to flag passes.
 * refresh reads the stored timestamp row through shouldUpdatePartners, and once the last save is
 * older than 24 hours, requestPartners downloads the list, records the new timestamp and replaces
 * the table through storePartners. updatePassAds matches one pass against the stored partners,
 * copies partner flags onto it or clears them, and saves its store. It then calls updateAdsState,
 * which recomputes the global complete-partners setting and notifies listener. load separately
 * fetches app settings and starts the eligibility checks.
 */
package com.garvarix.passwallet.data.partners

import android.annotation.SuppressLint
import request.CheckRequest
import request.PartnersRequest
import responses.IdentifiersResponse as PartnersResponse
import app.entity.Partner as PartnerEntity
import app.entity.PartnerTimestampEntity as PartnerTimestamp
import logging.Logger
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.api.ApiClient
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.data.db.AppDatabase
import com.garvarix.passwallet.sdk.SdkPass
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Holds no state besides listener; each method reads or writes the partner DAO, PassStore or
 * Settings directly, and only load moves its result to the main thread.
 */
class PartnersRepository(
    private val api: ApiClient,
    private val database: AppDatabase
) {

    /**
     * Invoked by updateAdsState with the recomputed flag; while null, nobody is notified.
     */
    var listener: ((isCompletePartners: Boolean) -> Unit)? = null

    @SuppressLint("CheckResult")
    fun refresh() {
        // Errors are printed and then no request is made.
        shouldUpdatePartners().subscribe { timestamp, e ->
            e?.printStackTrace()
            // A -1 means the 24-hour interval has not passed; a 0 from the error path still passes
            // this check and is sent as the timestamp.
            if (timestamp != null && timestamp != -1L) {
                requestPartners(timestamp)
            }
        }
    }

    /**
     * Stores the partners timestamp, updating the existing row when the insert is rejected.
     */
    fun recordUpdateTime(timestamp: Long) {
        val newEvent = PartnerTimestamp(updateTime = timestamp, savedAt = System.currentTimeMillis())

        // The DAO reports a rejected insert with -1, and the same values are then written through
        // update instead.
        val res = database.partnerDao().insert(newEvent)
        if (res == -1L) {
            database.partnerDao().update(newEvent)
        }
    }

    fun updateAdsState() {
        val passStore = PassStore.getStore(1)
        val archivedStore = PassStore.getStore(2)
        val partners = getStoredPartners()
        // These casts assume both stores hold Pass instances.
        val passes = passStore.passes as List<Pass>
        val archivedPasses = archivedStore.passes as List<Pass>
        var visible = false
        for (partner in partners) {
            // Passes from stores 1 and 2 are checked together; visible turns true at the first
            // pass that matches a complete partner and stays false when there are no partners or
            // passes.
            for (pass in passes.plus(archivedPasses)) {
                if (pass.matchesFieldValue(partner.typeName, partner.value) && partner.isComplete) {
                    visible = true
                }
            }
        }

        // The setting is written before the listener runs, so a listener reading Settings sees the
        // same value.
        Settings.getInstance().isCompletePartners = visible
        listener?.invoke(visible)
    }

    @SuppressLint("CheckResult")
    fun load() {
        api.execute(
            CheckRequest("2.01.29")
        ).map { response ->
            val partner = response.body()?.items?.getOrNull(0)
            // Only the first item is used; the subscriber acts only on a non-null result, so a
            // missing body or an empty list leaves every setting unchanged.
            partner
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, e ->
                e?.printStackTrace()
                if (result != null) {
                    val settings = Settings.getInstance()
                    settings.supportEmail = result.supportEmail
                    settings.privacyUrl = result.privacyUrl
                    settings.isGmailEnabled = result.gmailSettings.enabled

                    val partnersSetting = result.settings.firstOrNull()
                    // Only the first settings entry is examined, and only when its key is
                    // "airhelp"; otherwise the partner flag and eligibility checks are left alone.
                    if (partnersSetting != null && partnersSetting.key == "airhelp") {
                        val isPartnersEnabled = partnersSetting.value == "active"
                        settings.isPartnersEnabled = isPartnersEnabled

                        // Example: value "active" with airhelp enabled runs checkAllEligibility,
                        // while "inactive", or airhelp disabled, runs checkAllPasses.
                        if (isPartnersEnabled && settings.isAirhelpEnabled) {
                            PassWalletApplication.instance.eligibilityManager.checkAllEligibility()
                        } else {
                            PassWalletApplication.instance.eligibilityManager.checkAllPasses()
                        }
                    }
                }
            }
    }

    fun updatePassAds(pass: SdkPass): Single<SdkPass> {
        // The work runs on subscription, on the subscriber's thread, and emits the same pass
        // object after it has been changed and saved.
        return Single.create { emitter ->
            val partners = getStoredPartners()
            var wasAd = false
            for (partner: PartnerEntity in partners) {
                val matches = pass.matchesIdentifiers(partner.typeName, partner.value)
                if (matches) {
                    wasAd = true
                    // Fields are overwritten only when one differs, so a repeated match with
                    // unchanged values skips the save, the log entry and the analytics event.
                    if (pass.headerText != partner.partnerId
                        || pass.passDescription != partner.typeName
                        || pass.isRelevant != partner.isPass
                        || pass.isLocked != partner.isList
                        || pass.isArchived != partner.isComplete
                    ) {
                        pass.displayName = partner.partnerId
                        pass.relevantText = partner.typeName
                        pass.isRelevant = partner.isPass
                        pass.isArchived = partner.isComplete
                        pass.isLocked = partner.isList

                        // This only ever sets the flag to true; updateAdsState below recomputes it
                        // from all passes.
                        if (pass.isArchived) {
                            Settings.getInstance().isCompletePartners = true
                        }
                        PassStore.getStoreForPass(pass.pass).saveToDisk()

                        Logger.debug(
                            TAG,
                            "Disable ads - partnerId: ${partner.partnerId} " +
                                    "typeName: ${partner.typeName} " +
                                    "value:${partner.value} disableAd: ${partner.disableAd}"
                        )

                        Analytics.logDisabledAd(partner)
                    }
                    // The first matching partner wins and later partners are ignored.
                    break
                }
            }

            // A pass that matched no partner but still has header text gets its flags and texts
            // reset, and is saved again.
            if (!wasAd && pass.headerText != null) {
                Logger.debug(
                    TAG,
                    "Enable ads - partnerId: ${pass.headerText} " +
                            "typeName: ${pass.passDescription}"
                )

                pass.isRelevant = false
                pass.isLocked = false
                pass.isArchived = false
                pass.relevantText = null
                pass.displayName = null
                PassStore.getStoreForPass(pass.pass).saveToDisk()
            }

            // Runs after every call, whether or not the pass changed.
            updateAdsState()
            emitter.onSuccess(pass)
        }
    }

    fun getStoredPartners(): List<PartnerEntity> {
        return database.partnerDao().getAll()
    }

    /**
     * Downloads the partners for the given timestamp and stores them.
     */
    @SuppressLint("CheckResult")
    fun requestPartners(timestamp: Long) {
        api.execute(
            PartnersRequest(timestamp)
        ).map { response ->
            response.body()?.entries?.getOrNull(0)
        }.subscribe { result, e ->
            if (result != null) {
                // The timestamp is recorded before the partners are stored.
                recordUpdateTime(result.timestamp)
                // storePartners does its database work when called, so it has finished before this
                // subscribe; the Single only carries the resulting list.
                storePartners(result.partners).subscribe { _, _ -> }
            }

            e?.printStackTrace()
        }
    }

    fun storePartners(partners: List<PartnersResponse.Partner>): Single<List<PartnerEntity>> {
        // An empty list leaves the table untouched, so an empty server answer does not wipe the
        // stored partners.
        if (partners.isNotEmpty()) {
            val oldPartners = database.partnerDao().getAll()
            // Old rows are read before deletion so their local timestamps can be carried over.
            database.partnerDao().deleteAll()
            val newPartners: MutableList<PartnerEntity> = arrayListOf()
            for (partner in partners) {
                // Matching is by partnerId; with duplicate ids, find takes the first old row, and
                // unmatched partners start both timestamps at 0.
                val oldPartner = oldPartners.find { element ->
                    element.partnerId == partner.partnerId
                }
                newPartners.add(
                    PartnerEntity(
                        id = null,
                        partnerId = partner.partnerId,
                        typeName = partner.typeName,
                        value = partner.value,
                        createdAt = partner.createdAt,
                        disableAd = partner.disableAd.toString(),
                        localTimestamp = oldPartner?.localTimestamp ?: 0L,
                        timestamp = oldPartner?.timestamp ?: 0L
                    )
                )
            }
            database.partnerDao().insertAll(newPartners)
            return Single.just(newPartners)
        }
        return Single.just(emptyList())
    }

    /**
     * Check partners timestamps. If we passed update interval, then return the stored timestamp,
     * otherwise -1; 0 on error.
     */
    fun shouldUpdatePartners(): Single<Long> {
        // Example: a row saved 25 hours ago has savedAt below now minus 24 hours, so its
        // updateTime is emitted; a row saved 2 hours ago gives -1.
        val updateInterval = TimeUnit.HOURS.toMillis(24L)
        val minTimestamp = System.currentTimeMillis() - updateInterval
        return Single.fromCallable<PartnerTimestamp> { database.partnerDao().observeTimestamp() }.map { timestamp ->
            if (timestamp.savedAt < minTimestamp) {
                timestamp.updateTime
            } else {
                -1L
            }
        }.onErrorReturn {
            // Any failure while reading or mapping the row becomes 0.
            0L
        }
    }

    companion object {
        private val TAG: String = javaClass.simpleName
    }
}
