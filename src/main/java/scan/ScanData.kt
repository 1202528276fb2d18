package scan

class ScanData(val isAutomatic: Boolean, val isImport: Boolean) {
    // null: every storage root
    var path: String? = null

    fun setUri(uri: String) {
        path = uri
    }
}
