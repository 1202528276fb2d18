/*
 * Callbacks for a file picker, each tagged with the request code that started the pick. They cover
 * raw results, cancellation, and selected or added documents.
 */
package app.picker

import android.content.Intent
import androidx.documentfile.provider.DocumentFile

interface FilePickerCallback {
    fun onPickerResult(requestCode: Int, data: Intent)
    fun onPickerCancelled(requestCode: Int)
    fun onFilesSelected(requestCode: Int, files: List<DocumentFile>)
    fun onFilesAdded(requestCode: Int, files: List<DocumentFile>)
}
