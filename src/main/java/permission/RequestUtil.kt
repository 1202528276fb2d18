/*
 * Proceeds with the request right away; the callback is never used.
 */
package permission

object RequestUtil {

    fun requestPermission(callback: PermissionCallback?, request: PermissionRequest) {
        request.proceed()
    }

}
