/*
 * A closed hierarchy of the events the pass list emits, so a when over ListEvent can be
 * exhaustive; two events are stateless objects and the rest carry their data.
 */
package com.garvarix.passwallet.ui.list.recycler

sealed class ListEvent {
    class EmptyChanged(val isEmpty: Boolean) : ListEvent()

    object DetailsShown : ListEvent()

    object DetailsHidden : ListEvent()

    class OpenPass(val passId: Int, val animated: Boolean) : ListEvent()

    class PassIdChanged(val position: Int, val passId: Long) : ListEvent()
}
