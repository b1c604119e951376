/*
 * Launches CraftActivity from the package's launch intent, the way the launcher does, and lets
 * setup() take it through to resumed. It then walks the view tree to print every visible text and
 * the latest toast. Finally it draws the decor view into a bitmap saved as a PNG.
 */
package com.selsaro.ar

import android.graphics.Bitmap
import android.graphics.Canvas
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
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, as a user's launch brings it up: not one of the tests (its name keeps it out of
 * `mvn test`); run it with `mvn -q test -Dtest=StartApp`. Prints the screen's texts and the latest
 * toast, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(CraftActivity::class.java, launch).setup().get()
        val root = activity.window.decorView
        // Recurses depth-first and prunes a whole subtree as soon as a view isn't VISIBLE, so a
        // hidden group's visible children print nothing.
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println(it) }
        println("toast: ${ShadowToast.getTextOfLatestToast() ?: "(none)"}")
        // The bitmap takes the decor view's size as laid out by setup(), and the native graphics
        // mode lets draw() put real pixels into it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.path} (${root.width}x${root.height})")
    }
}
