/*
 * Authorized request for the app settings, sending the given version string to getAppSettings.
 */
package request

import com.garvarix.passwallet.api.Api
import requests.Request
import responses.AppSettingsResponse

class CheckRequest(private val version: String) : Request<AppSettingsResponse> {
    override fun isAuthorized() = true

    override fun invoke(api: Api) = api.getAppSettings(version)
}
