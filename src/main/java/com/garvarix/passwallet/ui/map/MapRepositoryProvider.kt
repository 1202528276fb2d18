/*
 * Supplies the app-wide map repository as a function, read from the application instance on each
 * call.
 */
package com.garvarix.passwallet.ui.map

import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.data.pass.MapRepository

object MapRepositoryProvider : () -> MapRepository {
    override fun invoke(): MapRepository = PassWalletApplication.instance.mapRepository
}
