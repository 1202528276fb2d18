/*
 * Boots the app under Robolectric with native graphics, as a launcher tap or a file manager's
 * ACTION_VIEW of a .pkpass would, then lets the main looper run for a set time. Afterwards it
 * prints the visible texts as an indented tree and draws the window into a PNG, so a host run
 * shows the first screen without a device.
 */
package com.garvarix.passwallet

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvarix.passwallet.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Host driver of the README's start command (not a test: surefire picks it up only by name).
 * Starts the app as Android does (PassWalletApplication, then the launcher activity), optionally
 * opening a .pkpass file with ACTION_VIEW as a file manager does (-Dpass=/path/file.pkpass),
 * runs the main looper, prints the texts on screen and writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartDriver {

    @Test
    fun start() {
        // A blank -Dpass counts as absent and the launcher intent is used; a relative path is
        // resolved against the working directory.
        val pass = System.getProperty("pass")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        val intent = if (pass != null) {
            // A missing or non-regular file fails with IllegalArgumentException before the app
            // starts.
            require(pass.isFile) { "no such file: $pass" }
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pass), "application/vnd.apple.pkpass")
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // Pins the intent to MainActivity, so no intent resolution is involved.
        intent.setClassName("com.garvarix.passwallet", MainActivity::class.java.name)

        // setup drives the activity through create, start and resume, as Android does for a
        // launched activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Falls back to 5 seconds when -Dseconds is absent or not a whole number.
        val seconds = System.getProperty("seconds")?.toLongOrNull() ?: 5L
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Each turn advances the main looper's clock by 100 ms and runs whatever falls due,
            // while the real 20 ms sleep gives background threads time to post; 5 seconds of wall
            // time makes at most about 250 turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }

        val root = activity.window.decorView
        println("=== ${activity.javaClass.simpleName} (${PassWalletApplication.instance.javaClass.simpleName})")
        printTexts(root, "")

        val width = activity.resources.displayMetrics.widthPixels
        val height = activity.resources.displayMetrics.heightPixels
        // Measured and laid out at exactly the display size before drawing, so the bitmap holds
        // the full screen.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png").absoluteFile
        png.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect; use closes the stream.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen: $png")
    }

    /**
     * Walks the view tree depth first, adding two spaces of indent per level; a view that is not
     * VISIBLE is skipped along with its whole subtree.
     */
    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            // An id with no resource entry name throws in getResourceEntryName and is printed
            // without a tag.
            val id = if (view.id != View.NO_ID) {
                try {
                    view.resources.getResourceEntryName(view.id)
                } catch (e: Exception) {
                    ""
                }
            } else ""
            println("$indent${view.text}${if (id.isNotEmpty()) "   [$id]" else ""}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ")
        }
    }
}
