/*
 * Compares collections as sets, ignoring order and duplicates: [a, a, b] equals [b, a].
 */
package com.garvarix.passwallet.utils

fun <T> Collection<T>.equalsSets(other: Collection<T>): Boolean = toSet() == other.toSet()
