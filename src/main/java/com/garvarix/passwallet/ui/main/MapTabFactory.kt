/*
 * Creates a new map fragment instance each time it is invoked.
 */
package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.ui.base.BaseFragment
import com.garvarix.passwallet.ui.map.MapFragment

internal object MapTabFactory : Function0<BaseFragment> {
  override fun invoke() = MapFragment.newInstance()
}
