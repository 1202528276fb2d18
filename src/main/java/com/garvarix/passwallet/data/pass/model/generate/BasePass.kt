/*
 * Holds the default fields of a generated pass for Gson JSON mapping, where fields without
 * @SerializedName use their own names under Gson's default naming. Nested types model the barcode,
 * map locations and key/value fields. The companion converts barcode format names to integer ids
 * and back, and unknown input falls back to PDF417 in both directions.
 */
package com.garvarix.passwallet.data.pass.model.generate

import com.google.gson.annotations.SerializedName

open class BasePass {
    val formatVersion = 1
    var passTypeIdentifier = "com.passwallet.boarding"
    var teamIdentifier = "com.passwallet.boarding"
    var organizationName = "PassWallet"
    var foregroundColor = "rgb(0, 0, 0)"
    var backgroundColor = "rgb(251, 218, 0)"
    var labelColor = "rgb(122, 108, 32)"
    var serialNumber = ""
    var groupingIdentifier: String? = null
    var relevantDate = ""
    var logoText: String? = null
    var suppressStripShine = false
    var mimeType = "application/com.passwallet.qtpass"
    var barcode: Barcode? = null

    /**
     * Mapped under the capitalized key CreateType, unlike the other fields.
     */
    @SerializedName("CreateType")
    var createType : Int? = 0

    @SerializedName("locations")
    var locations: List<Location>? = null

    class Barcode(
        @SerializedName("message") val message: String = "",
        @SerializedName("format") val format: String = ""
    ) {
        /**
         * altText and messageEncoding are set in the class body, so the constructor cannot change
         * them.
         */
        @SerializedName("altText")
        val altText = ""

        @SerializedName("messageEncoding")
        val messageEncoding = "iso-8859-1"
    }

    class Location(
        @SerializedName("latitude")
        val latitude: Double = 0.0,
        @SerializedName("longitude")
        val longitude: Double = 0.0
    )


    class KeyValue
    /**
     * The internal constructor limits creation to this module.
     */
    internal constructor(@SerializedName("key") var key: String, @SerializedName("value") var value: String, @SerializedName("label") var label: String)


    companion object {

        // Example: PKBarcodeFormatQR gives 256, and formatStringById(256) gives it back; any
        // unknown name gives 2048, which maps back to PKBarcodeFormatPDF417.
        fun formatIdByString(format: String): Int {
            return when (format) {
                "PKBarcodeFormatQR" -> 256
                "PKBarcodeFormatPDF417" -> 2048
                "PKBarcodeFormatAztec" -> 4096
                "PKBarcodeFormatCode128" -> 1
                "PKBarcodeFormatCode93" -> 4
                "PKBarcodeFormatCode39" -> 2
                "PKBarcodeFormatCodaBar" -> 8
                "PKBarcodeFormatText" -> 7
                "PKBarcodeFormatUPCA" -> 512
                "PKBarcodeFormatUPCE" -> 1024
                "PKBarcodeFormatEAN8" -> 64
                "PKBarcodeFormatEAN13" -> 32
                "PKBarcodeFormatDataMatrix" -> 16
                "PKBarcodeFormatITF" -> 128

                else -> 2048
            }
        }

        // Every id that formatIdByString produces maps back to the same name; any other id, such
        // as 3, falls back to PDF417.
        internal fun formatStringById(id: Int): String {
            return when (id) {
                256 -> "PKBarcodeFormatQR"
                2048 -> "PKBarcodeFormatPDF417"
                4096 -> "PKBarcodeFormatAztec"
                1 -> "PKBarcodeFormatCode128"
                2 -> "PKBarcodeFormatCode39"
                4 -> "PKBarcodeFormatCode93"
                7 -> "PKBarcodeFormatText"
                8 -> "PKBarcodeFormatCodaBar"
                16 -> "PKBarcodeFormatDataMatrix"
                32 -> "PKBarcodeFormatEAN13"
                64 -> "PKBarcodeFormatEAN8"
                128 -> "PKBarcodeFormatITF"
                512 -> "PKBarcodeFormatUPCA"
                1024 -> "PKBarcodeFormatUPCE"
                else -> "PKBarcodeFormatPDF417"
            }
        }
    }
}
