package com.pelrebex.voiceassistant

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStandIn

/**
 * The app's host here is Robolectric. AppHost does what Android would do around the app: it starts
 * the backend stand-in, points the app at it and launches MainActivity as the launcher icon would.
 * bindService creates the real VoiceService (robolectric.bindRealServices, set in the pom).
 */
object AppHost {

    fun launch(): ActivityController<MainActivity> {
        BackendStandIn.baseUrl
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs what the main thread has queued, until [done] holds (work on other threads included). */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** The texts that the screen shows, in the order of the view tree; fields show their hint. */
    fun screenTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        view is EditText -> listOf(if (view.text.isEmpty()) "[${view.hint}]" else "[${view.text}]")
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        val activity = AppHost.launch().get()
        val root = activity.window.decorView
        AppHost.waitUntil { root.width > 0 }
        AppHost.screenTexts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}

fun main() {
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
