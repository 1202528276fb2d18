/*
 * Opens the system share chooser with a plain-text message containing the app's store link, titled
 * with the side menu's share string.
 */
package com.garvarix.passwallet.utils

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R

fun share(activity: FragmentActivity) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, PassWalletApplication.getStoreUrl()))
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.side_menu_share)))
}
