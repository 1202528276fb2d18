/*
 * Returns the application instance's import pass repository, which may be null, on each call.
 */
package com.garvarix.passwallet.ui.main

import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.data.pass.ImportPassRepository

internal object ImportRepositoryProvider : Function0<ImportPassRepository?> {
  override fun invoke(): ImportPassRepository? {
    return PassWalletApplication.instance.importPassRepository
  }
}
