/*
 * Authorized request that sets the status of one notification by id, answered with a plain list.
 */
package requests

import com.garvarix.passwallet.api.Api

class NotificationStatus(private val notificationId: String, private val status: String) : Request<List<Any>> {
    override fun isAuthorized() = true

    override fun invoke(api: Api) = api.updateNotificationStatus(notificationId, status)
}
