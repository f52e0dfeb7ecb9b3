/*
 * Starts the local panel, then launches whichever activity the manifest names as launcher. It
 * prints that activity's class name, title and every text on screen, and saves a PNG of its window
 * to target/screenshot.png.
 */
package com.github.kr328.clash

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.github.kr328.clash.stubs.PanelServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the app: the panel stand-in, then the manifest's launcher activity. Not part of the tests. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        PanelServer.start()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher class is only known at run time, hence Class.forName and the unchecked
        // cast; the launch intent is passed so the activity receives it as it would on a device.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        // Runs the work queued on the main thread, so content posted after onCreate is on screen
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen ${activity.javaClass.simpleName} (${activity.title}):")
        activity.screenTexts().forEach { println("  $it") }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and native graphics mode (the class
        // annotation) makes draw() render real pixels into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
