/*
 * App settings answer: for each item, the support address, privacy URL, a Gmail enabled flag and
 * key/value settings.
 */
package responses

data class AppSettingsResponse(val items: List<Item>) {
    data class Item(
        val supportEmail: String,
        val privacyUrl: String,
        val gmailSettings: GmailSettings,
        val settings: List<Setting>
    )

    data class GmailSettings(val enabled: Boolean)

    data class Setting(val key: String, val value: String)
}
