/*
 * The README's start: runs the app in its host, Robolectric, with the adapter stand-in plugged in
 * (permission granted). It creates MainActivity as the launcher does (-Dattach: through the attach
 * intent, as Android does when the adapter is plugged in), taps the buttons named in -Dtaps in order,
 * prints the screen after start-up and after each tap, and saves target/screen.png.
 */
package com.brivatia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brivatia.standin.AdapterStandIn
import kotlinx.coroutines.Job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * NATIVE graphics mode makes Robolectric draw views with real pixels, which the saved screenshot
 * needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun run() {
        // Plugged in with permission before launch, so the activity lists the adapter at start-up.
        val adapter = AdapterStandIn.supported().plugIn()
        // Any value of -Dattach, even an empty one, selects the attach intent; without it the
        // launcher intent is used.
        val activity = Screen.launch(if (System.getProperty("attach") != null) adapter.attachIntent() else Screen.LAUNCHER)
        println(Screen.describe(activity, "start"))
        // Names may be separated by spaces or commas, and empty pieces from doubled separators are
        // dropped. Each must be a view id name, and they are tapped in order.
        for (name in System.getProperty("taps", "").split(' ', ',').filter { it.isNotEmpty() }) {
            Screen.tap(activity, name)
            println(Screen.describe(activity, "tap $name"))
        }
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which launch has already set.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: target/screen.png")
    }
}

/** Host glue shared by the start and the tests: taps, waits for the app's work, reads the screen. */
object Screen {

    val LAUNCHER: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * setup takes the activity through create, start and resume; settle then waits for the
     * coroutines started along the way.
     */
    fun launch(intent: Intent = LAUNCHER): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle(it) }

    /** Taps the view with that id name; a confirmation dialog that opens is answered with [dialogButton]. */
    fun tap(activity: MainActivity, name: String, dialogButton: Int = AlertDialog.BUTTON_POSITIVE) {
        // The id is looked up by name at run time; a name with no view finds null and the click
        // fails with an exception.
        activity.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName)).performClick()
        settle(activity)
        // Only a dialog still showing after the tap is answered, so one dismissed earlier is not
        // clicked again; BUTTON_POSITIVE is the default answer.
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
        if (dialog != null && dialog.isShowing) {
            dialog.getButton(dialogButton).performClick()
            settle(activity)
        }
    }

    /** Runs the main looper until the activity's coroutines are done, then lets a Snackbar appear. */
    fun settle(activity: MainActivity) {
        // Each pass moves the paused main looper's clock 10 ms and sleeps 5 ms so background
        // threads can post their results. Passes repeat while any child job of lifecycleScope is
        // active. The do-while runs one pass even with no coroutines, and after 20 seconds check
        // throws IllegalStateException.
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        do {
            check(System.currentTimeMillis() < deadline) { "the app did not settle" }
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        } while (activity.lifecycleScope.coroutineContext[Job]!!.children.any { it.isActive })
        // The final 500 ms lets a Snackbar finish appearing so that snackbar() can find it.
        looper.idleFor(Duration.ofMillis(500))
    }

    /**
     * Searches every view under the decor view and returns the last Snackbar text found, or null
     * when none is showing.
     */
    fun snackbar(activity: MainActivity): String? = views(activity.window.decorView)
        .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }.lastOrNull()

    /**
     * Reads the RecyclerView's current children, so only rows it has laid out are returned, as
     * name and value pairs in screen order.
     */
    fun rows(activity: MainActivity): List<Pair<String, String>> {
        val list = activity.findViewById<RecyclerView>(R.id.dataRecyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.parameterName).text.toString() to it.findViewById<TextView>(R.id.parameterValue).text.toString()
        }
    }

    /** The names the port field offers. */
    fun ports(activity: MainActivity): List<Any> = activity.findViewById<AutoCompleteTextView>(R.id.portSpinner).adapter
        .let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }

    fun log(activity: MainActivity) = activity.findViewById<TextView>(R.id.debugText).text.toString()

    /**
     * Builds the text block that Start prints: the port, the connect label, the enabled buttons by
     * id name, every row, the log and the snackbar.
     */
    fun describe(activity: MainActivity, step: String): String {
        val port = activity.findViewById<AutoCompleteTextView>(R.id.portSpinner)
        val buttons = views(activity.window.decorView).filterIsInstance<Button>()
        return buildString {
            appendLine("== $step")
            appendLine("port: '${port.text}' of ${ports(activity)}")
            appendLine("connect button: ${activity.findViewById<Button>(R.id.connectButton).text}")
            // Only buttons that are both shown and enabled are named.
            appendLine("enabled: ${buttons.filter { it.isShown && it.isEnabled }.joinToString { activity.resources.getResourceEntryName(it.id) }}")
            rows(activity).forEach { (name, value) -> appendLine("  $name: $value") }
            appendLine("log:\n" + log(activity).trimEnd())
            append("snackbar: ${snackbar(activity)}")
        }
    }

    /**
     * Walks the tree depth-first, each view before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
