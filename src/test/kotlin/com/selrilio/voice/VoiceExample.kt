/*
 * Runs the plugin the way Godot's host does, for trying calls by hand. It loads every plugin the
 * manifest names, then runs each call from the calls property by name through reflection on its
 * @UsedByGodot methods. After pickImage it plays the system picker, answering with the named file
 * or a cancel. After each call it prints the new SelrilioVoice log lines and signals, and at the
 * end it tears the activity down and calls onMainDestroy.
 */
package com.selrilio.voice

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays the host's part, as Godot does on a device: run with
 * mvn -q test -Dtest=VoiceExample -Dcalls="join 1 demo lobby tok 7 false false; pickImage photo.jpg"
 */
@RunWith(RobolectricTestRunner::class)
class VoiceExample {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val godot = Godot(activity)
        // Godot's plugin registry: every class that the manifest's meta-data names
        val metaData = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
        val plugins = metaData.keySet().filter { it.startsWith("org.godotengine.plugin.v2.") }.map {
            Class.forName(metaData.getString(it)).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
        }
        plugins.forEach { p -> println("loaded ${p.pluginName}: ${p.pluginSignals.joinToString { it.name }}") }
        var shown = 0
        var logged = 0
        // Prints only what came since the last call, with shown and logged as counts; arguments
        // over 80 characters, such as a base64 image, print as their length.
        fun printSignals() {
            val logs = ShadowLog.getLogsForTag("SelrilioVoice")
            logs.drop(logged).forEach { println("log: ${it.msg}") }
            logged = logs.size
            val signals = godot.signals
            signals.drop(shown).forEach { s ->
                println(s.joinToString(" ") { a -> a.toString().let { if (it.length > 80) "<${it.length} chars>" else it } })
            }
            shown = signals.size
        }
        // Calls split on semicolons; blank entries are skipped, and an unset property runs
        // nothing.
        for (call in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $call")
            val words = call.split(Regex("\\s+"))
            val found = plugins.firstNotNullOfOrNull { p ->
                p.javaClass.methods.firstOrNull { it.name == words[0] && it.isAnnotationPresent(UsedByGodot::class.java) }
                    ?.let { p to it }
            }
            if (found == null) { println("no plugin method ${words[0]}"); continue }
            val (plugin, method) = found
            // Words after the name fill parameters in order, converted by type: "join 1 demo lobby
            // tok 7 false false" gives 1, demo, lobby, tok, 7, false, false. A missing word
            // becomes empty, which throws for an Int and reads false for a Boolean.
            val args = method.parameterTypes.mapIndexed { i, type ->
                val word = words.getOrElse(i + 1) { "" }
                when (type) {
                    Int::class.java -> word.toInt()
                    Boolean::class.java -> word.toBoolean()
                    else -> word
                }
            }
            method.invoke(plugin, *args.toTypedArray())
            if (words[0] == "pickImage") {
                // the user's choice in the system picker: the extra word's file, or cancel
                val started = shadowOf(activity).nextStartedActivityForResult
                if (started != null) {
                    // The signal count before answering, so the wait finds this call's
                    // image_picked and not an earlier one.
                    val from = godot.signals.size
                    val file = words.getOrNull(1)
                    // The word after pickImage names the file, resolved against the working
                    // directory.
                    val data = file?.let { Intent().setData(Uri.fromFile(File(it).absoluteFile)) }
                    val result = if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
                    plugins.forEach { it.onMainActivityResult(started.requestCode, result, data) }
                    godot.waitForSignal("image_picked", from, 30000)
                }
            }
            printSignals()
        }
        controller.pause().stop().destroy()
        plugins.forEach { it.onMainDestroy() }   // as Godot does when its activity is destroyed
        printSignals()
    }
}
