/*
 * Builds store-card pass models, either from editor input (barcode encoder, three colour ints and
 * a nested field map) or by copying an existing SdkPass, and carries the Gson-annotated types that
 * hold their fields and asset manifest. Both builders turn Android colour ints into "rgb(r, g, b)"
 * strings and sort fields into the five lists of CustomPassData, which is then stored in
 * storeCard. fromHashResources fills a CustomManifestData whose serialized names are asset file
 * names. fieldByKey reads back from storeCard, so it returns null until a builder or caller has
 * set that property.
 */
package com.garvarix.passwallet.data.pass.model.generate

import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary
import com.garvarix.passwallet.sdk.SdkPass
import barcode.BarcodeEncoder
import com.google.gson.annotations.SerializedName

/**
 * A model class representing a custom pass, which includes essential fields like barcode data.
 * It also includes helper functions for pass construction and retrieval of specific field data.
 *
 * Inherits from BasePass, which holds the common pass properties such as the serial number.
 */
class CustomPass : BasePass() {
    /**
     * A property containing the data for the custom pass.
     * Can hold information like header fields, primary fields, secondary fields, auxiliary fields, and back fields.
     */
    var storeCard: CustomPassData? = null

    /**
     * Companion object for constructing instances of CustomPass using various input data.
     */
    companion object {
        /**
         * Builds a CustomPass instance from provided barcode data, colors, and key-value pairs.
         */
        fun fromGeneralConstructor(barcodeEncoder: BarcodeEncoder?, backgroundColor: Int, labelColor: Int, foregroundColor: Int,
                                   data: Map<String, Map<String, Map<String, String>>>, serialNumber: String? = null, passTypeIdentifier: String? = null, createType: Int = 0): BasePass {
            val customPass = CustomPass()
            // A missing serial falls back to whole seconds since the epoch, e.g. 12345678 ms gives
            // "12345", so two calls within the same second get the same serial, grouping
            // identifier and organization name.
            val resultSN = serialNumber ?: (System.currentTimeMillis() / 1000).toString()

            customPass.passTypeIdentifier = passTypeIdentifier ?: "com.passwallet.generic"
            customPass.serialNumber = resultSN
            // The grouping identifier is always the same string as the serial number.
            customPass.groupingIdentifier = resultSN
            customPass.createType = createType


            // With a null encoder no barcode is set on the pass.
            barcodeEncoder?.let {
                // The encoder passed in is changed here, so the caller's instance keeps these
                // format options after this method returns.
                val options = BarcodeEncoder.flags.withFlag(it.format, 2048)
                it.setFormatOptions(options)
                customPass.barcode = Barcode(it.message, formatStringById(it.format))
            }

            // Color.red/green/blue take the 8-bit channels and alpha is dropped, e.g. 0xFF336699
            // becomes "rgb(51, 102, 153)"; the same conversion is used for all three colours.
            customPass.backgroundColor = "rgb(${android.graphics.Color.red(backgroundColor)}, ${android.graphics.Color.green(backgroundColor)}, ${android.graphics.Color.blue(backgroundColor)})"
            customPass.foregroundColor = "rgb(${android.graphics.Color.red(foregroundColor)}, ${android.graphics.Color.green(foregroundColor)}, ${android.graphics.Color.blue(foregroundColor)})"
            // The organization name is derived from the serial, so it follows the timestamp
            // fallback when no serial is given.
            customPass.organizationName = "Custom_card_${resultSN}"
            customPass.suppressStripShine = true
            customPass.labelColor =  "rgb(${android.graphics.Color.red(labelColor)}, ${android.graphics.Color.green(labelColor)}, ${android.graphics.Color.blue(labelColor)})"

            val storeCard = CustomPassData()

            val headerField = mutableListOf<KeyValue>()
            val primaryField = mutableListOf<KeyValue>()
            val secondaryField = mutableListOf<KeyValue>()
            val auxiliaryFields = mutableListOf<KeyValue>()
            val backField = mutableListOf<KeyValue>()

            // Each top-level key must equal a TypeField label; entries whose key matches none fall
            // through the when and are dropped without error. Fields are appended in the map's
            // iteration order.
            data.forEach {
                val key = it.key
                // Every entry must hold a "data" map with both "label" and "value"; if either is
                // missing, casting the null result to String throws and the whole build fails.
                val label = it.value["data"]?.get("label") as String
                val value = it.value["data"]?.get("value") as String

                when {
                    // Logo text is stored on the pass itself rather than in any field list, and
                    // its label is discarded.
                    key == TypeField.LOGO_TEXT.label ->  {
                        customPass.logoText = value
                    }
                    key == TypeField.HEADER_FIRST.label || key == TypeField.HEADER_SECOND.label || key ==  TypeField.HEADER_THIRD.label -> {
                        // The KeyValue key is the TypeField label, so fieldByKey can later find
                        // the field by that label.
                        headerField.add(KeyValue(key,value,label))
                    }
                    key == TypeField.PRIMARY_TEXT.label -> {
                        primaryField.add(KeyValue(key,value,label))
                    }
                    key == TypeField.SECONDARY_FIRST.label || key == TypeField.SECONDARY_SECOND.label ->  {
                        secondaryField.add(KeyValue(key,value,label))
                    }
                    key ==  TypeField.AUXILIARY_FIRST.label || key == TypeField.AUXILIARY_SECOND.label -> {
                        auxiliaryFields.add(KeyValue(key,value,label))
                    }
                    key == TypeField.BACK_FIELD.label -> {
                        backField.add(KeyValue(key,value,label))
                    }
                }
            }

            // A list is assigned only when it has entries, so empty groups keep their defaults: an
            // empty headerFields and null for the other four.
            if (headerField.isNotEmpty()) {
                storeCard.headerFields = headerField
            }
            if (primaryField.isNotEmpty()) {
                storeCard.primaryFields = primaryField
            }
            if (secondaryField.isNotEmpty()) {
                storeCard.secondaryFields = secondaryField
            }
            if (auxiliaryFields.isNotEmpty()) {
                storeCard.auxiliaryFields = auxiliaryFields
            }
            if (backField.isNotEmpty()) {
                storeCard.backFields = backField
            }

            customPass.storeCard = storeCard

            return customPass

        }

        /**
         * Function to create a CustomManifestData instance from hash values of resources.
         */
        fun fromHashResources(passJsonHash: String, iconHash: String?, stripHash: String?,
                              strip2xHash: String?, logoHash: String?, logo2xHash: String?, frontHash: String?, backHash: String?): CustomManifestData {
            // Each argument is copied to the property of the same name; the argument order
            // (strip2x before logo) differs from the property order, so callers must match by
            // position carefully.
            val customManifestData = CustomManifestData()
            customManifestData.passHash = passJsonHash
            customManifestData.iconHash = iconHash
            customManifestData.stripHash = stripHash
            customManifestData.logoHash = logoHash
            customManifestData.strip2xHash = strip2xHash
            customManifestData.logo2xHash = logo2xHash
            customManifestData.backHash = backHash
            customManifestData.frontHash = frontHash

            return customManifestData
        }

        /**
         * Creates a CustomPass instance from an existing SdkPass object.
         * This method maps the details from the original pass into a new CustomPass object.
         */
        fun fromPass(sdkPass: SdkPass): CustomPass {
            // Unlike fromGeneralConstructor, this copies identifiers from the source pass and
            // assigns all five lists, even when they are empty.
            val originalPass = sdkPass.pass

            val customPass = CustomPass()
            customPass.passTypeIdentifier = originalPass.passTypeIdentifier
            customPass.serialNumber = originalPass.serialNumber
            customPass.groupingIdentifier = originalPass.getGroupingIdentifier()
            customPass.organizationName = originalPass.organizationName
            customPass.suppressStripShine = true

            // The source colours are ints, converted with the same channel extraction and alpha
            // loss as in fromGeneralConstructor.
            customPass.labelColor = "rgb(${android.graphics.Color.red(originalPass.labelColor)}, ${android.graphics.Color.green(originalPass.labelColor)}, ${android.graphics.Color.blue(originalPass.labelColor)})"

            customPass.backgroundColor = "rgb(${android.graphics.Color.red(originalPass.backgroundColor)}, ${android.graphics.Color.green(originalPass.backgroundColor)}, ${android.graphics.Color.blue(originalPass.backgroundColor)})"
            customPass.foregroundColor = "rgb(${android.graphics.Color.red(originalPass.foregroundColor)}, ${android.graphics.Color.green(originalPass.foregroundColor)}, ${android.graphics.Color.blue(originalPass.foregroundColor)})"

            val storeCard = CustomPassData()

            // Every field in each source list is cast to StandardFieldDictionary; any other field
            // type throws ClassCastException and aborts the copy.
            val headerFields = originalPass.styleSpecificData.headerFields
                .map { it as StandardFieldDictionary }
                .map { BasePass.KeyValue(
                    it.key,
                    it.value,
                    it.label
                ) }

            storeCard.headerFields = headerFields

            val primaryFields = originalPass.styleSpecificData.primaryFields
                .map { it as StandardFieldDictionary }
                .map { BasePass.KeyValue(
                    it.key,
                    it.value,
                    it.label
                ) }

            storeCard.primaryFields = primaryFields

            val secondaryFields = originalPass.styleSpecificData.secondaryFields
                .map { it as StandardFieldDictionary }
                .map { BasePass.KeyValue(
                    it.key,
                    it.value,
                    it.label
                ) }

            storeCard.secondaryFields = secondaryFields

            val auxiliaryFields = originalPass.styleSpecificData.auxiliaryFields
                .map { it as StandardFieldDictionary }
                .map { BasePass.KeyValue(
                    it.key,
                    it.value,
                    it.label
                ) }

            storeCard.auxiliaryFields = auxiliaryFields

            val backFields = originalPass.styleSpecificData.backFields
                .map { it as StandardFieldDictionary }
                .map { BasePass.KeyValue(
                    it.key,
                    it.value,
                    it.label
                ) }

            storeCard.backFields = backFields
            customPass.storeCard = storeCard

            return customPass
        }
    }

    /**
     * Helper function to retrieve a specific field by its key from the CustomPass data.
     * Searches through header, auxiliary, secondary, primary, and back fields.
     */
    fun fieldByKey(key: String): KeyValue? {
        // The search order is header, auxiliary, secondary, primary, back, and the first match
        // wins, so a key repeated in a later group is never returned. For example, if "x" is both
        // a header and a back field, the header field is returned.
        val storeCard = this.storeCard ?: return null

        // headerFields is non-null by type, so it needs no safe call; the other groups may be null
        // and are then skipped.
        return storeCard.headerFields.firstOrNull { it.key == key }
            ?: storeCard.auxiliaryFields?.firstOrNull { it.key == key }
            ?: storeCard.secondaryFields?.firstOrNull { it.key == key }
            ?: storeCard.primaryFields?.firstOrNull { it.key == key }
            ?: storeCard.backFields?.firstOrNull { it.key == key }
    }

    /**
     * Holds all the pass-related fields used in a custom pass.
     * Includes header fields, primary fields, secondary fields, auxiliary fields, and back fields.
     */
    class CustomPassData {
        /**
         * headerFields defaults to an empty list while the other four start as null until a
         * builder assigns them.
         */
        @SerializedName("headerFields") var headerFields: List<KeyValue> = emptyList()
        @SerializedName("primaryFields") var primaryFields: List<KeyValue>? = null
        @SerializedName("secondaryFields") var secondaryFields: List<KeyValue>? = null
        @SerializedName("auxiliaryFields") var auxiliaryFields: List<KeyValue>? = null
        @SerializedName("backFields") var backFields: List<KeyValue>? = null
    }

    /**
     * Holds the manifest for a custom pass, with the hashes for various assets.
     */
    class CustomManifestData {
        /**
         * Each serialized name is an asset file name whose value is that file's hash.
         */
        @SerializedName("pass.json") var passHash: String? = null
        @SerializedName("icon.png") var iconHash: String? = null
        @SerializedName("strip.png") var stripHash: String? = null
        @SerializedName("logo.png") var logoHash: String? = null
        @SerializedName("strip@2x.png") var strip2xHash: String? = null
        /**
         * fromHashResources takes no parameter for this entry, so it keeps its null default there.
         */
        @SerializedName("icon@2x.png") var icon2xHash: String? = null
        @SerializedName("logo@2x.png") var logo2xHash: String? = null
        @SerializedName("front_bitmap.jpeg") var frontHash: String? = null
        @SerializedName("back_bitmap.jpeg") var backHash: String? = null
    }

    /**
     * Enum representing the type of fields supported by the custom pass.
     * Includes labels for logo, header, primary, secondary, auxiliary, and back fields.
     */
    enum class TypeField(val label: String) {
        /**
         * Matching against these labels is exact and case-sensitive; logoText is the only
         * mixed-case label, and the others are all lowercase.
         */
        LOGO_TEXT(label = "logoText"),
        HEADER_FIRST(label = "headerfirst"),
        HEADER_SECOND(label = "headersecond"),
        HEADER_THIRD(label = "headerthird"),
        PRIMARY_TEXT(label = "primarytext"),
        SECONDARY_FIRST(label = "secondaryfirst"),
        SECONDARY_SECOND(label = "secondarysecond"),
        AUXILIARY_FIRST(label = "auxiliaryfirst"),
        AUXILIARY_SECOND(label = "auxiliarysecond"),
        /**
         * Back fields have a single slot label, so fromGeneralConstructor can add at most one back
         * field, because map keys are unique.
         */
        BACK_FIELD(label = "backfield")
    }
}
