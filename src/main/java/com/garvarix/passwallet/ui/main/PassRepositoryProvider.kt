/*
 * Returns the application instance's pass repository, which may be null, each time it is invoked.
 */
package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.data.pass.PassRepository

internal object PassRepositoryProvider : Function0<PassRepository?> {
  override fun invoke(): PassRepository? {
    return PassWalletApplication.instance.passRepository
  }
}
