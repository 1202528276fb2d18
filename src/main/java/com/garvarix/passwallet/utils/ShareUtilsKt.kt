package com.garvarix.passwallet.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.garvarix.passwallet.sdk.SdkPass

object ShareUtilsKt {
    /** Offers the exported .pkpass file (or image) of [pass] to the apps that can send it. */
    fun sharePass(activity: Activity, uri: Uri, pass: SdkPass) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(activity.contentResolver.getType(uri) ?: "application/vnd.apple.pkpass")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, pass.displayName)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, pass.displayName))
    }
}
