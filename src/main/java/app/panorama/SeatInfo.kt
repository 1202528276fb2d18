/*
 * Seat details stored as strings, with JSON conversion in both directions.
 */
package app.panorama

import jsonutil.JsonReader2
import org.json.JSONObject

data class SeatInfo(
    val name: String,
    val url: String,
    val widthMin: String,
    val pitchMin: String,
    val recline: String? = null,
) {
    companion object {
        /**
         * Missing values for the four required fields become "" through `orEmpty`, while `recline`
         * stays null.
         */
        fun fromJson(json: JSONObject) = SeatInfo(
            name = JsonReader2.getStringOrNull(json, "name").orEmpty(),
            url = JsonReader2.getStringOrNull(json, "url").orEmpty(),
            widthMin = JsonReader2.getStringOrNull(json, "widthMin").orEmpty(),
            pitchMin = JsonReader2.getStringOrNull(json, "pitchMin").orEmpty(),
            recline = JsonReader2.getStringOrNull(json, "recline"),
        )
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("name", name)
        json.put("url", url)
        json.put("widthMin", widthMin)
        json.put("pitchMin", pitchMin)
        // On Android, putting a null value removes the key, so a null `recline` is left out and
        // reads back as null.
        json.put("recline", recline)
        return json
    }
}
