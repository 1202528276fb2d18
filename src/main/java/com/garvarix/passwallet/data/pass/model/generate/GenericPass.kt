package com.garvarix.passwallet.data.pass.model.generate

import com.google.gson.annotations.SerializedName

/**
 * A model class representing a generic pass. This class extends BasePass and includes
 * specific properties for generic passes, such as barcode data, serial number, and various
 * associated fields like header fields, primary fields, secondary fields, and back fields.
 */
class GenericPass : BasePass() {
    /**
     * The generic property holds the data of the pass.
     * It contains various fields such as header fields, primary fields, secondary fields,
     * and back fields.
     */
    var generic: GenericData? = null

    /**
     * Companion object for pass-related utility functions.
     */
    companion object {
        /**
         * Creates a GenericPass instance from a barcode string, with a given background color
         * and barcode format.
         *
         * @param backgroundColor Background color for the pass.
         * @param barcode The barcode string.
         * @param barcodeFormat The format id of the barcode.
         * @return A BasePass instance.
         */
        fun fromBarcode(backgroundColor: Int, barcode: String,
                        barcodeFormat: Int): BasePass {
            val genericPass = GenericPass()
            // The serial comes from the barcode's hashCode, so the same barcode text always gives
            // the same serial and type identifier. The value can be negative, for example
            // "-12345".
            val resultSN = barcode.hashCode().toString()
            // Unlike CustomPass, the serial is appended to the type identifier, so each barcode
            // gets its own identifier.
            genericPass.passTypeIdentifier = "com.passwallet.generic.${resultSN}"
            genericPass.barcode = Barcode(
                message = barcode,
                format = formatStringById(barcodeFormat)
            )
            genericPass.serialNumber = resultSN
            // Alpha is dropped and only the red, green and blue channels are written.
            genericPass.backgroundColor = "rgb(${android.graphics.Color.red(backgroundColor)}, ${android.graphics.Color.green(backgroundColor)}, ${android.graphics.Color.blue(backgroundColor)})"

            // The generic data starts empty: headerFields is an empty list and the other
            // categories are null.
            val generic = GenericData()
            genericPass.generic = generic

            return genericPass
        }

        /**
         * Creates a GenericPass instance with a given background color and without barcode data.
         *
         * @param backgroundColor Background color for the pass.
         * @return A BasePass instance.
         */
        fun fromConstructor(backgroundColor: Int): BasePass {
            val genericPass = GenericPass()
            // The serial is the current Unix time in seconds. Two passes built in the same second
            // share a serial and type identifier.
            val resultSN = (System.currentTimeMillis() / 1000).toString()
            genericPass.passTypeIdentifier = "com.passwallet.generic.$resultSN"
            genericPass.serialNumber = resultSN
            genericPass.backgroundColor = "rgb(${android.graphics.Color.red(backgroundColor)}, ${android.graphics.Color.green(backgroundColor)}, ${android.graphics.Color.blue(backgroundColor)})"

            val generic = GenericData()
            genericPass.generic = generic
            genericPass.organizationName = "Custom_card_${resultSN}"

            return genericPass
        }
    }

    /**
     * Holds the various fields of the generic pass.
     */
    class GenericData {
        @SerializedName("headerFields") var headerFields: List<KeyValue> = emptyList()
        @SerializedName("primaryFields") var primaryFields: List<KeyValue>? = null
        @SerializedName("secondaryFields") var secondaryFields: List<KeyValue>? = null
        @SerializedName("auxiliaryFields") var auxiliaryFields: List<KeyValue>? = null
        @SerializedName("backFields") var backFields: List<KeyValue>? = null
    }
}
