/*
 * Runs the app under Robolectric as a user's first start against a local ControlPlaneServer bound
 * to a free port (start(0)). The run accepts the first dialog, waits until provisioning has stored
 * both a config and a state, prints every visible text on the main screen, and tries to save the
 * screen as a PNG. Native graphics mode lets the views draw real pixels into the bitmap. The only
 * thing that can fail the run is the provisioning wait.
 */
package com.wellenex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.prefs.AppPrefs
import controlplane.ControlPlaneServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command (a run, not a test; the test command leaves it out): the app under
 * Robolectric against the stand-in control-plane server, as a user's first start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun run() {
        val server = ControlPlaneServer().start(0)
        val app = SokolApplication.requireApplication()
        // Sets the server as the last good control-plane host, so the app talks to it first.
        AppPrefs.setCpLastGoodHost(app, server.url())

        // setup() drives the activity through create, start and resume; the newest dialog is then
        // expected to contain acceptButton, and clicking it gives consent.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.acceptButton).performClick()
        // TestSupport.await idles the main looper between checks, so callbacks posted by the
        // provisioning work get to run.
        TestSupport.await("provisioning") { AppPrefs.getConfig(app) != null && AppPrefs.getState(app) != null }

        val root = activity.window.decorView
        println("Main screen after provisioning (stand-in server ${server.url()}):")
        visibleTexts(root).forEach { println("  $it") }
        // Drawing or writing the image may fail, for example because Bitmap.createBitmap throws
        // for a zero width; a failure is only printed and does not end the run.
        runCatching {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and its parent folder is created when
            // it is missing.
            val png = File("target/main-screen.png").absoluteFile.apply { parentFile!!.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to $png")
        }.onFailure { println("No screen image here: $it") }
        server.stop()
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE prunes its whole subtree, a
     * TextView (and so also a Button) gives its text when that text is not blank, and a ViewGroup
     * joins its children's texts in child order.
     */
    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
