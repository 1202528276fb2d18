package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.ui.base.BaseFragment
import com.garvarix.passwallet.ui.list.PassListFragment

/**
 * Same as PassListTabFactory: it also returns PassListFragment.newInstance().
 */
internal object SecondPassListTabFactory : Function0<BaseFragment> {
  override fun invoke() = PassListFragment.newInstance()
}
