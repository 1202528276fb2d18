/*
 * Callbacks for picking and transferring storage files, each keyed by request code. They report
 * transfer start, completed copies with the resulting name and Uri, folder selection, raw pick
 * results and cancellations. The source and destination storage types are passed along.
 */
package app.picker

import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.anggrayudi.storage.file.StorageType

interface StorageCallback {
    fun onFileTransferStart(
        requestCode: Int, file: DocumentFile?,
        sourceType: StorageType, path: String?, destinationType: StorageType
    )

    fun onFileCopied(
        requestCode: Int,
        fileName: String?,
        fileUri: Uri?,
        sourceType: StorageType,
        destinationType: StorageType
    )

    fun onFolderSelected(requestCode: Int, folder: DocumentFile?)
    fun onPickResult(requestCode: Int, data: Intent)
    fun onPickCancelled(requestCode: Int)

    fun onTransferCancelled(requestCode: Int)
}
