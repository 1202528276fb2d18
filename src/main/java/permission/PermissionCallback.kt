/*
 * Receives permission results, request-shown events and lists of permissions needing rationale.
 */
package permission

interface PermissionCallback {

    fun onPermissionsResult(result: PermissionResult, rationaleShown: Boolean)

    fun onRequestShown(request: PermissionRequest)

    fun onRationaleNeeded(permissions: MutableList<Permission>)

}
