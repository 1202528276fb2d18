/*
 * Supplier that returns the pass repository held by the PassWalletApplication singleton, typed as
 * nullable.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.data.pass.PassRepository

internal object PassListFragmentPassRepositoryClosure2 : () -> PassRepository? {
    override fun invoke(): PassRepository? = PassWalletApplication.instance.passRepository
}
