package com.garvarix.passwallet.ui.camera.scan

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

// Opens the system file picker (Storage Access Framework) for an image or a PDF.
class SafHelper {

    fun openPicker(launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
        launcher.launch(intent)
    }
}
