package permission

/**
 * Interface for the request of a permission. Provides callbacks to continue or cancel the request
 */
interface PermissionRequest {

    /**
     * Continue the permission request
     */
    fun proceed()

    /**
     * Cancel the permission request.
     */
    fun cancel()
}
