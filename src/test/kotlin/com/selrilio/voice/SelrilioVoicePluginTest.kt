package com.selrilio.voice

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo
import io.agora.rtc2.RtcEngine
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelrilioVoicePluginTest {
    /**
     * Set up through its lifecycle, so the plugin has a live Activity to start the picker from and
     * Robolectric records the intents it starts.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val godot = Godot(activity)
    private val plugin = SelrilioVoicePlugin(godot)
    /**
     * Getters, not stored values: each read asks the stub again, so after a join that makes a new
     * engine, or after onMainDestroy, a test sees the new engine or null.
     */
    private val engine get() = RtcEngine.getCurrent()
    /**
     * The handler the plugin put in the engine's config; calling its callbacks plays the voice
     * service.
     */
    private val handler get() = engine.config.mEventHandler

    /**
     * Every voice_event in emission order, parsed as JSON; g lets the headless test read its own
     * Godot.
     */
    private fun events(g: Godot = godot) =
        g.signals.filter { it[0] == "voice_event" }.map { JSONObject(it[1] as String) }
    /**
     * Throws if no such event was sent, so a bare call such as last("renewed") is itself an
     * assertion.
     */
    private fun last(ev: String, g: Godot = godot) = events(g).last { it.getString("ev") == ev }
    private fun join(seq: Int = 1, appId: String = "app", channel: String = "lobby") =
        plugin.join(seq, appId, channel, "tok", 7, false, false)
    private fun volume(uid: Int, volume: Int, vad: Int) =
        AudioVolumeInfo().apply { this.uid = uid; this.volume = volume; this.vad = vad }
    /**
     * Waits up to 30 s for the first image_picked at or after signal index from, which counts
     * signals of every name, and drops the name, leaving status and payload.
     */
    private fun picked(from: Int) = godot.waitForSignal("image_picked", from, 30000)!!.drop(1)

    @Test
    fun manifestNamesThePluginWithItsSignals() {
        val meta = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
        // Loads the class the manifest names under Godot's v2 plugin key and builds it on the
        // Godot stub, as the host's plugin registry would.
        val loaded = Class.forName(meta.getString("org.godotengine.plugin.v2.SelrilioVoice"))
            .getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
        assertEquals("SelrilioVoice", loaded.pluginName)
        assertEquals(
            mapOf("voice_event" to listOf(String::class.java),
                "image_picked" to listOf(String::class.java, String::class.java)),
            loaded.pluginSignals.associate { it.name to it.paramTypes.toList() })
    }

    @Test
    fun joinMakesAnEnginePerAppIdAndReportsRefusals() {
        // With both trailing flags true, the engine records the mic and all remotes as muted, and
        // the joined event reports muted.
        plugin.join(3, "app", "lobby", "tok", 7, true, true)
        val joined = last("joined")
        assertEquals(3, joined.getInt("seq"))
        assertTrue(joined.getBoolean("muted"))
        val first = engine
        assertTrue(first.localMuted && first.allRemoteMuted)
        assertEquals("lobby", first.channel)
        join(4)
        assertSame(first, engine)
        // A new appId makes a new engine even though this join fails: the empty channel makes the
        // stub's joinChannel return -2, which comes back as code JOIN_-2.
        join(5, appId = "other", channel = "")
        assertNotSame(first, engine)
        val error = last("error")
        assertEquals("join", error.getString("stage"))
        assertEquals("JOIN_-2", error.getString("code"))
    }

    @Test
    fun withoutActivityJoinAndPickerReportErrors() {
        // No Activity: the join reports stage sdk with SDK_LOAD, and the picker answers at once.
        val headless = Godot(null)
        val lone = SelrilioVoicePlugin(headless)
        lone.join(1, "app", "lobby", "tok", 7, false, false)
        val error = last("error", headless)
        assertEquals("sdk", error.getString("stage"))
        assertEquals("SDK_LOAD", error.getString("code"))
        lone.pickImage()
        // A 0 ms wait checks the recorded signals once without waiting, so NO_ACTIVITY must
        // already have been emitted when pickImage returned.
        assertEquals(listOf("error", "NO_ACTIVITY"), headless.waitForSignal("image_picked", 0, 0)!!.drop(1))
    }

    @Test
    fun leaveEchoesCallerSeqAndClearsPerUserMutesThatRejoinKeeps() {
        join(1)
        // Muted before the second join, whose new appId gives a fresh engine; the mute is applied
        // there once uid 42 joins.
        plugin.setRemoteMuted(42, true)
        join(2, appId = "other")
        handler.onUserJoined(42, 0)
        assertEquals(true, engine.remoteMuted[42])
        // Leave echoes its own seq 9, yet the token request after it reports seq 2, which is the
        // last join's.
        plugin.leave(9, "bye")
        val left = last("left")
        assertEquals(9, left.getInt("seq"))
        assertEquals("bye", left.getString("reason"))
        handler.onRequestToken()
        assertEquals(2, last("expired").getInt("seq"))
        // An empty uid list shows that leave dropped 42's per-user mute.
        plugin.setSpeakerMuted(false)
        assertEquals(0, last("speaker").getJSONArray("uids").length())
    }

    @Test
    fun setMutedMutesTheMic() {
        join()
        plugin.setMuted(true)
        assertTrue(last("muted").getBoolean("muted"))
        assertTrue(engine.localMuted)
    }

    @Test
    fun perUserMuteSurvivesTheSpeakersUnmute() {
        join()
        handler.onUserJoined(42, 0)
        handler.onUserJoined(5, 0)
        plugin.setRemoteMuted(42, true)
        plugin.setRemoteMuted(3, true)
        // Sorted, and it keeps uid 3 even though 3 never joined.
        assertEquals("[3,42]", last("speaker").getJSONArray("uids").toString())
        plugin.setSpeakerMuted(true)
        assertTrue(last("speaker").getBoolean("muted"))
        assertTrue(engine.allRemoteMuted)
        // The stub's switch also sets every known remote to false. So 42 still being muted shows
        // the plugin reapplies per-user mutes after unmuting all, while 5 stays unmuted.
        plugin.setSpeakerMuted(false)
        assertFalse(engine.allRemoteMuted)
        assertEquals(true, engine.remoteMuted[42])
        assertEquals(false, engine.remoteMuted[5])
        var failure: Throwable? = null
        // Joins and drops uids 100 to 149, 20000 times, on another thread while the main thread
        // keeps unmuting, so callbacks and speaker calls overlap; anything the callbacks throw
        // lands in failure.
        val callbacks = Thread {
            try { repeat(20000) { handler.onUserJoined(100 + it % 50, 0); handler.onUserOffline(100 + it % 50, 0) } }
            catch (t: Throwable) { failure = t }
        }
        callbacks.start()
        while (callbacks.isAlive) plugin.setSpeakerMuted(false)
        assertNull(failure)
    }

    @Test
    fun renewNeedsAnEngine() {
        // No join yet: the plugin reports RENEW_-1 and marks it soft. The stub's renewToken never
        // gives that code; it returns only 0 or -3.
        plugin.renew("t")
        val error = last("error")
        assertEquals("RENEW_-1", error.getString("code"))
        assertTrue(error.getBoolean("soft"))
        join()
        plugin.renew("t2")
        last("renewed")
    }

    @Test
    fun remoteUsersAndSpeakersAreSortedAndSpeakingIsSentOnChange() {
        join()
        // Joined out of order, reported in ascending order.
        handler.onUserJoined(9, 0)
        handler.onUserJoined(4, 0)
        assertEquals("[4,9]", last("remote").getJSONArray("uids").toString())
        handler.onUserOffline(9, 0)
        assertEquals("[4]", last("remote").getJSONArray("uids").toString())
        val count = events().size
        // No speaking event: the local uid 0 is loud but has vad 0, and remote 4 at volume 12
        // counts as silent.
        handler.onAudioVolumeIndication(arrayOf(volume(0, 50, 0), volume(4, 12, 0)), 0)
        assertEquals(count, events().size)
        // Now 0 speaks by vad 1 and 9 by volume 13, while 4 at volume 3 stays silent, giving
        // [0,9].
        handler.onAudioVolumeIndication(arrayOf(volume(9, 13, 0), volume(0, 9, 1), volume(4, 3, 0)), 0)
        assertEquals("[0,9]", last("speaking").getJSONArray("uids").toString())
        // The same set [0,9] comes again, so no second speaking event follows; count + 1 is only
        // the previous one.
        handler.onAudioVolumeIndication(arrayOf(volume(0, 40, 1), volume(9, 60, 0)), 0)
        assertEquals(count + 1, events().size)
    }

    @Test
    fun failuresBeforeJoinAreJoinErrorsAndAfterItStatesOrWarnings() {
        // The empty channel makes this join fail, so the failures below count as join errors.
        join(channel = "")
        handler.onConnectionStateChanged(5, 6)
        assertEquals("NETWORK_ERROR", last("error").getString("code"))
        handler.onConnectionStateChanged(1, 8)
        assertEquals("INVALID_TOKEN", last("error").getString("code"))
        handler.onError(109)
        assertEquals("TOKEN_EXPIRE", last("error").getString("code"))
        // After a successful join, connection changes become state events, and the same error 109
        // becomes a warning with its raw code.
        join()
        handler.onConnectionStateChanged(4, 2)
        assertEquals("RECONNECTING", last("state").getString("now"))
        assertEquals("NETWORK_ERROR", last("state").getString("reason"))
        handler.onConnectionStateChanged(5, 8)
        assertEquals("DISCONNECTED", last("state").getString("now"))
        handler.onError(109)
        assertEquals("E109", last("warn").getString("code"))
    }

    @Test
    fun tokenAndMicEvents() {
        join(2)
        // Carries the seq of the join before it.
        handler.onTokenPrivilegeWillExpire("tok")
        assertEquals(2, last("will_expire").getInt("seq"))
        // State 1 sends no mic_lost. State 3 with reason 5 sends exactly one, coded MIC_ plus the
        // reason and without a seq; single fails on none or on two.
        handler.onLocalAudioStateChanged(1, 0)
        handler.onLocalAudioStateChanged(3, 5)
        val lost = events().single { it.getString("ev") == "mic_lost" }
        assertEquals("MIC_5", lost.getString("code"))
        assertFalse(lost.has("seq"))
    }

    @Test
    fun pickedImageComesBackAsJpegWithin1600PxOrCancel() {
        val photo = File.createTempFile("photo", ".jpg")
        // 4000 by 3000 should come back with its long side at 1600: 4000 × 0.4 = 1600 and 3000 ×
        // 0.4 = 1200, keeping 4:3.
        photo.outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        plugin.pickImage()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
        assertEquals("image/*", started.intent.type)
        // Answers with the request code the plugin used, as the system picker's result would.
        plugin.onMainActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val (status, base64) = picked(0)
        assertEquals("ok", status)
        val jpeg = Base64.decode(base64 as String, Base64.DEFAULT)
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(listOf(1600, 1200), listOf(image.width, image.height))
        // A cancel with null data answers cancel; picked(1) starts past the first result, which
        // sits at index 0.
        plugin.onMainActivityResult(started.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("cancel", ""), picked(1))
    }

    @Test
    fun pickerErrors() {
        val text = File.createTempFile("notes", ".txt").apply { writeText("not an image") }
        plugin.pickImage()
        val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        // The plugin can't decode text as an image and reports READ.
        plugin.onMainActivityResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(text)))
        assertEquals(listOf("error", "READ"), picked(0))
        // Makes Robolectric throw ActivityNotFoundException for an intent that no activity
        // resolves, so the next picker has no handler and the plugin reports NO_PICKER.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        plugin.pickImage()
        assertEquals(listOf("error", "NO_PICKER"), picked(1))
    }

    @Test
    fun mainDestroyDropsTheEngineAndTheNextJoinMakesANewOne() {
        join()
        val first = engine
        // As when Godot's activity is destroyed: the engine is released, and the next join builds
        // a new one and joins its channel.
        plugin.onMainDestroy()
        assertNull(RtcEngine.getCurrent())
        join(2)
        assertNotSame(first, engine)
        assertEquals("lobby", engine.channel)
        assertEquals(2, last("joined").getInt("seq"))
    }
}
