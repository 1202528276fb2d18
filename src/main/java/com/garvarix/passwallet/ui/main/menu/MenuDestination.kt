/*
 * Closed set of four data-less singleton destinations, so a `when` over them can be exhaustive
 * without an else branch.
 */
package com.garvarix.passwallet.ui.main.menu

internal sealed class MenuDestination {
    object FirstDestination : MenuDestination()
    object SecondDestination: MenuDestination()
    object ThirdDestination: MenuDestination()
    object FourthDestination: MenuDestination()
}
