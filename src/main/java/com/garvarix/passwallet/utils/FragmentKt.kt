package com.garvarix.passwallet.utils

import androidx.fragment.app.Fragment

/** Removes a fragment shown over the screen, also after its state was saved when [allowStateLoss]. */
fun dismissSafely(fragment: Fragment, allowStateLoss: Boolean) {
    if (!fragment.isAdded) return
    val transaction = fragment.parentFragmentManager.beginTransaction().remove(fragment)
    if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
}

/** Shows [fragment] over [target] in the target's container; it answers through target.onActivityResult. */
fun addFragment(fragment: Fragment, target: Fragment, requestCode: Int, addToBackStack: Boolean) {
    fragment.setTargetFragment(target, requestCode)
    val transaction = target.parentFragmentManager.beginTransaction().add(target.id, fragment)
    if (addToBackStack) transaction.addToBackStack(null)
    transaction.commit()
}
