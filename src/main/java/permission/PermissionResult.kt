package permission

/**
 * Base result of a permission request. contains a list of permissions to pass to callbacks.
 */
class PermissionResult(
    val permissions: List<Permission>
) {
    /**
     * An empty permission list also gives true.
     */
    fun allGranted(): Boolean {
        return permissions.all { it.isGranted() }
    }
}
