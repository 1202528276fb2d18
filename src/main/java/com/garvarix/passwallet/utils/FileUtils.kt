/*
 * Sums the lengths of all files under a folder, at any depth.
 */
package com.garvarix.passwallet.utils

import java.io.File

object FileUtils {

    fun folderSize(folder: File): Long = folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
