package com.garvarix.passwallet.ui.list

import app.dialog2.d_2

internal object PassListFragmentPushSwitchedClosure2 : (d_2) -> Unit {
    override fun invoke(dialog: d_2) {
        dialog.dismiss()
    }
}
