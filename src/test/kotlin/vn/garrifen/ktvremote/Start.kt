/*
 * Launches the app under Robolectric for a tablet and a phone screen configuration and reports
 * what each main screen shows. Each run gets its activity from the BoxStandIn rule. It then prints
 * the visible texts of the decor view tree and renders that view into a PNG. Native graphics mode
 * is set so drawing produces real pixels.
 */
package vn.garrifen.ktvremote

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README), not a test: starts the box stand-in, launches the app under
 * Robolectric, waits until it is connected, prints what the main screen shows and saves a
 * screenshot in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val standIn = BoxStandIn()

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tablet() {
        val activity = standIn.startTablet()
        show(activity, "tablet")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun phone() {
        val activity = standIn.startPhone()
        show(activity, "phone")
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("----- $name screen:")
        printTexts(root)
        // The bitmap takes the decor view's laid-out size, so it must be measured first, which
        // startTablet and startPhone have done.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("----- screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
