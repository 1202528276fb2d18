/*
 * Identifier entries grouped by timestamp, each listing partners with id, type name, value,
 * creation time and an untyped disableAd.
 */
package responses

data class IdentifiersResponse(val entries: List<Entry>) {
    data class Entry(val timestamp: Long, val partners: List<Partner>)

    data class Partner(
        val partnerId: String,
        val typeName: String,
        val value: String,
        val createdAt: String,
        val disableAd: Any
    )
}
