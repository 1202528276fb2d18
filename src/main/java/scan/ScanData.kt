package scan

class ScanData(val isAutomatic: Boolean, val isImport: Boolean) {
    var path: String = ""

    fun setUri(uri: String) {
        path = uri
    }
}
