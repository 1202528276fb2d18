package permission

/**
 * Object used to pass configuration to the resulting callback. Holds a permission name, the granted status of
 * the permission, and whether or not rationale was shown previous to checking via system objects.
 */
class Permission(
    val permission: String,
    val granted: Boolean,
    val rationale: Boolean
) {

    /**
     * True if rationale was shown before the permission was checked.
     */
    fun isRationale() = rationale

    fun isGranted() = granted

}
