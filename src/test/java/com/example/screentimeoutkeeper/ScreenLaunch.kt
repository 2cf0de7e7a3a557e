/*
 * Runs setup so the decor view has been laid out and has a size, then walks the view tree for its
 * texts and draws the decor into an ARGB bitmap. Native graphics mode makes the draw produce real
 * pixels for the PNG.
 */
package com.example.screentimeoutkeeper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Starts the app on Robolectric's device, prints the screen's texts and saves it as target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLaunch {
    private fun texts(view: View): List<String> = when {
        // A hidden view's whole subtree is skipped, matching what the screen shows. Buttons and
        // edit fields are TextViews and end the walk here.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launch() {
        // Robolectric's device has no screen timeout of its own, so it gets 30 seconds.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30_000)
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        texts(decor).filter(String::isNotEmpty).forEach(::println)

        // The size comes from the layout done in setup. An unlaid view would have width 0, and
        // createBitmap would throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/screen.png")
    }
}
