/*
 * Menu events that carry a pass, a count or an amount, two data-less markers, and LabelledCount,
 * which bundles a count with a colour resource, level and optional label.
 */
package com.garvarix.passwallet.ui.main.menu

import com.garvarix.passwallet.sdk.SdkPass

internal sealed class MenuEvent {
    class PassEvent(val pass: SdkPass) : MenuEvent()

    class CountEvent(val value: Int) : MenuEvent()

    class ValueEvent(val amount: Int) : MenuEvent()

    @Suppress("unused")
    object OpenedEvent : MenuEvent()

    @Suppress("unused")
    object ClosedEvent : MenuEvent()

    class LabelledCount(
        val count: Int,
        val colorRes: Int,
        val level: Int,
        val label: String = ""
    ) : MenuEvent()
}
