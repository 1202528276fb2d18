package com.garvarix.passwallet.utils

import androidx.fragment.app.Fragment

object FragmentUtilsKt {
    /** Re-creates the fragment's view by detaching and attaching it again. */
    fun restartFragment(fragment: Fragment, allowStateLoss: Boolean) {
        val transaction = fragment.parentFragmentManager.beginTransaction()
            .detach(fragment)
            .attach(fragment)
        if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }
}
