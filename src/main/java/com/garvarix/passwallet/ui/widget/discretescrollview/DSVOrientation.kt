/*
 * Maps the two scroll directions to RecyclerView's orientation constants for setOrientation.
 */
package com.garvarix.passwallet.ui.widget.discretescrollview

import androidx.recyclerview.widget.RecyclerView

enum class DSVOrientation(val value: Int) {
    HORIZONTAL(RecyclerView.HORIZONTAL),
    VERTICAL(RecyclerView.VERTICAL)
}
