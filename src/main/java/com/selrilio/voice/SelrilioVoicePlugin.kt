/*
 * Connects GDScript to a voice-chat engine and to an image picker through two Godot signals,
 * always emitted via runOnRenderThread. join creates or reuses an RtcEngine for the given app id,
 * resets session state and joins a channel. The SDK callbacks in handler then report joins, remote
 * users, speakers, connection changes and errors as JSON strings on voice_event, mostly tagged
 * with the session number seq. The mute calls store the wanted state locally and push it to the
 * engine when there is one, so remote mutes can be reapplied as users join. pickImage opens a
 * system picker, and onMainActivityResult decodes the chosen image on a worker thread, downscales
 * it and returns it as Base64 JPEG on image_picked.
 */
package com.selrilio.voice

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log

import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig

import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArraySet

import kotlin.math.max

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject

class SelrilioVoicePlugin(godot: Godot) : GodotPlugin(godot) {
    private var engine: RtcEngine? = null
    /**
     * App id the current engine was created with; ensureEngine compares against it to decide
     * whether to reuse the engine.
     */
    private var appIdUsed: String = ""
    /**
     * Set only in onJoinChannelSuccess and cleared by join and leave; it decides whether
     * connection failures and SDK errors count as join errors.
     */
    private var joined = false
    private var muted = false
    private var speakerMuted = false
    private val remotes = CopyOnWriteArraySet<Int>()   // the SDK's callback thread changes it
    /**
     * Per-user mutes outlive a user leaving and rejoining; only leave clears them.
     */
    private val mutedUids = HashSet<Int>()
    /**
     * Comma-joined sorted uids of the last speaking event; empty means nobody was speaking.
     */
    private var lastSpeaking = ""
    private var seq = 0   // session number set by join(); echoed by session events

    override fun getPluginName(): String = "SelrilioVoice"
    override fun getPluginSignals(): Set<SignalInfo> = setOf(
        SignalInfo("voice_event", String::class.java),
        SignalInfo("image_picked", String::class.java, String::class.java)
    )

    /**
     * The payload is serialised before posting, so later changes to d cannot alter the sent
     * string; events with withSeq false carry no seq unless the caller adds one.
     */
    private fun emit(ev: String, d: JSONObject = JSONObject(), withSeq: Boolean = true) {
        d.put("ev", ev); if (withSeq) d.put("seq", seq)
        val s = d.toString()
        runOnRenderThread { emitSignal("voice_event", s) }
    }

    private val handler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            joined = true
            emit("joined", JSONObject().put("muted", muted).put("uids", uids()))
        }
        override fun onUserJoined(uid: Int, elapsed: Int) {
            // Applying the stored mute at once keeps a user muted on rejoin when they are in
            // mutedUids or speakerMuted is set.
            remotes.add(uid); applyRemote(uid)
            emit("remote", JSONObject().put("uids", uids()))
        }
        override fun onUserOffline(uid: Int, reason: Int) {
            remotes.remove(uid)
            emit("remote", JSONObject().put("uids", uids()))
        }
        override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, total: Int) {
            val loud = ArrayList<Int>()
            speakers?.forEach {
                // the local user (uid 0) needs voice activity plus volume; remotes go by volume only
                val sp = if (it.uid == 0) it.vad == 1 && it.volume > 8 else it.volume > 12
                if (sp) loud.add(it.uid)
            }
            // Sorting makes the signature independent of report order, so speakers 5,2 and 2,5
            // both give "2,5" and no duplicate event fires.
            loud.sort()
            val arr = JSONArray(); loud.forEach { arr.put(it) }
            val sig = loud.joinToString(",")
            // An empty list after speech differs from the stored signature, so one event with an
            // empty array marks silence.
            if (sig != lastSpeaking) {
                lastSpeaking = sig
                emit("speaking", JSONObject().put("uids", arr))
            }
        }
        override fun onConnectionStateChanged(state: Int, reason: Int) {
            // States 1 and 5 both map to DISCONNECTED; a reason without a name becomes "R" plus
            // its number, e.g. 4 gives "R4".
            val s = when (state) { 3 -> "CONNECTED"; 2 -> "CONNECTING"; 4 -> "RECONNECTING"; 1, 5 -> "DISCONNECTED"; else -> "UNKNOWN" }
            val r = when (reason) {
                2 -> "NETWORK_ERROR"; 3 -> "UID_BANNED"; 5 -> "LEAVE"; 8 -> "INVALID_TOKEN"
                9 -> "TOKEN_EXPIRE"; 19 -> "UID_CONFLICT"; else -> "R$reason"
            }
            // before the join succeeded, these are reported as join errors
            if (!joined && (state == 5 || reason == 8 || reason == 9 || reason == 6 || reason == 7)) {
                // Unnamed reasons such as 6 or 7 become R6 or R7 and are sent as NETWORK_ERROR;
                // named ones such as INVALID_TOKEN pass through unchanged.
                emit("error", JSONObject().put("stage", "join")
                    .put("code", if (r.startsWith("R")) "NETWORK_ERROR" else r))
            } else {
                // Once joined, every connection change goes out as a state event carrying both
                // names.
                emit("state", JSONObject().put("now", s).put("reason", r))
            }
        }
        // Neither event carries a payload beyond ev and seq; renew is the call that hands a new
        // token to the engine.
        override fun onTokenPrivilegeWillExpire(token: String?) { emit("will_expire") }
        override fun onRequestToken() { emit("expired") }
        override fun onAudioPublishStateChanged(channel: String?, oldState: Int, newState: Int, elapsed: Int) {
            Log.i("SelrilioVoice", "publish $oldState->$newState muted=$muted")
        }
        // mic_lost is sent without seq, and its code embeds the SDK reason, e.g. reason 2 gives
        // MIC_2.
        override fun onLocalAudioStateChanged(state: Int, reason: Int) {
            // state 3 = local audio capture failed
            if (state == 3) emit("mic_lost", JSONObject().put("code", "MIC_$reason"), withSeq = false)
        }
        override fun onError(err: Int) {
            Log.w("SelrilioVoice", "agora error $err")
            when {
                // Before joining, 109 becomes TOKEN_EXPIRE and 110 or 101 become INVALID_TOKEN;
                // any other error, or these after joining, is a warning such as E17.
                !joined && (err == 110 || err == 109 || err == 101) ->
                    emit("error", JSONObject().put("stage", "join")
                        .put("code", if (err == 109) "TOKEN_EXPIRE" else "INVALID_TOKEN"))
                else -> emit("warn", JSONObject().put("code", "E$err"))
            }
        }
    }

    /**
     * Sorted ascending snapshot of remotes used in every uids payload.
     */
    private fun uids(): JSONArray { val a = JSONArray(); remotes.sorted().forEach { a.put(it) }; return a }

    /**
     * Returns null without an activity; the engine is reused only while the app id stays the same.
     */
    private fun ensureEngine(appId: String): RtcEngine? {
        val act = activity ?: return null
        if (engine != null && appId == appIdUsed) return engine
        // a different app id needs a new engine
        if (engine != null) { RtcEngine.destroy(); engine = null }
        engine = RtcEngine.create(RtcEngineConfig().apply {
            mContext = act.applicationContext; mAppId = appId
            mEventHandler = handler
            mChannelProfile = 0
            mAudioScenario = 5
        })
        appIdUsed = appId
        engine?.enableAudio()
        engine?.setDefaultAudioRoutetoSpeakerphone(true)
        // Volume reports every 300 ms drive onAudioVolumeIndication, and the last argument turns
        // on the vad flag that the local speaking check reads.
        engine?.enableAudioVolumeIndication(300, 3, true)
        return engine
    }

    /**
     * A remote is muted if all speakers are muted or its uid is listed; e.g. with speakerMuted
     * false and uid 7 listed, only 7 is silenced.
     */
    private fun applyRemote(uid: Int) {
        engine?.muteRemoteAudioStream(uid, speakerMuted || mutedUids.contains(uid))
    }

    // ---- calls from GDScript ----
    @UsedByGodot
    fun join(s: Int, appId: String, channel: String, token: String, uid: Int, startMuted: Boolean, startSpeakerMuted: Boolean) {
        // The new seq is set first, so every event from here on, errors below included, carries
        // it; mutedUids is kept across sessions.
        seq = s; joined = false; remotes.clear(); lastSpeaking = ""
        muted = startMuted; speakerMuted = startSpeakerMuted
        try {
            val e = ensureEngine(appId)
            if (e == null) { emit("error", JSONObject().put("stage", "sdk").put("code", "SDK_LOAD")); return }
            e.leaveChannel()                       // fresh session
            e.muteLocalAudioStream(muted)
            // Mute flags are applied before joining so the session starts in the requested state.
            e.muteAllRemoteAudioStreams(speakerMuted)
            val opts = ChannelMediaOptions().apply {
                clientRoleType = 1
                channelProfile = 0
                publishMicrophoneTrack = true
                autoSubscribeAudio = true
            }
            val r = e.joinChannel(token, channel, uid, opts)
            // A negative return is reported at once, e.g. -2 gives JOIN_-2; success arrives later
            // through onJoinChannelSuccess.
            if (r < 0) emit("error", JSONObject().put("stage", "join").put("code", "JOIN_$r"))
        } catch (t: Throwable) {
            Log.w("SelrilioVoice", "join failed: ${t.javaClass.simpleName}")
            // Any exception is reported with the same SDK_LOAD code as a missing activity.
            emit("error", JSONObject().put("stage", "sdk").put("code", "SDK_LOAD"))
        }
    }

    @UsedByGodot
    fun leave(s: Int, reason: String) {
        // Errors while leaving are ignored so the state is always reset and left is always
        // emitted.
        try { engine?.leaveChannel() } catch (t: Throwable) {}
        joined = false; remotes.clear(); mutedUids.clear(); lastSpeaking = ""
        // left carries the caller's s as its seq rather than the current session number.
        emit("left", JSONObject().put("reason", reason).put("seq", s), withSeq = false)
    }

    @UsedByGodot
    fun setMuted(on: Boolean) {
        // With no engine r is 0, so the mute is stored and reported as success; join applies it
        // later.
        muted = on; val r = engine?.muteLocalAudioStream(on) ?: 0
        Log.i("SelrilioVoice", "setMuted on=$on joined=$joined r=$r")
        // no engine yet counts as success; a failure is reported as soft
        if (r < 0) emit("error", JSONObject().put("stage", "mute").put("code", "MUTE_FAILED").put("soft", true), withSeq = false)
        // The muted event follows even a soft failure and reports the stored value.
        emit("muted", JSONObject().put("muted", muted), withSeq = false)
    }

    @UsedByGodot
    fun setSpeakerMuted(on: Boolean) {
        // Muting all covers everyone; on unmuting, each current remote is passed through
        // applyRemote so per-user mutes stay in force.
        speakerMuted = on; engine?.muteAllRemoteAudioStreams(on)
        if (!on) remotes.forEach { applyRemote(it) }   // re-unmute exceptions
        val a = JSONArray(); mutedUids.sorted().forEach { a.put(it) }
        emit("speaker", JSONObject().put("muted", speakerMuted).put("uids", a), withSeq = false)
    }

    @UsedByGodot
    fun setRemoteMuted(uid: Int, on: Boolean) {
        // Stored even for uids not present now, so onUserJoined applies it when they arrive.
        if (on) mutedUids.add(uid) else mutedUids.remove(uid)
        applyRemote(uid)
        val a = JSONArray(); mutedUids.sorted().forEach { a.put(it) }
        emit("speaker", JSONObject().put("muted", speakerMuted).put("uids", a), withSeq = false)
    }

    @UsedByGodot
    fun renew(token: String) {
        // Without an engine r is -1, which gives RENEW_-1.
        val r = engine?.renewToken(token) ?: -1
        if (r < 0) emit("error", JSONObject().put("stage", "renew").put("code", "RENEW_$r").put("soft", true), withSeq = false)
        else emit("renewed", withSeq = false)
    }

    /**
     * Exceptions are ignored so the engine reference is cleared and super is always called.
     */
    override fun onMainDestroy() {
        try {
            engine?.leaveChannel()
            RtcEngine.destroy()
        } catch (t: Throwable) {}
        engine = null; super.onMainDestroy()
    }

    // ============ image picker (no extra plugin dependency) ============
    private val PICK_REQ = 7311
    /**
     * status is ok, cancel or error; arg holds the Base64 image, an error code or an empty string.
     */
    private fun emitImage(status: String, arg: String) {
        runOnRenderThread { emitSignal("image_picked", status, arg) }
    }

    @UsedByGodot
    fun pickImage() {
        val a = activity ?: run { emitImage("error", "NO_ACTIVITY"); return }
        a.runOnUiThread {
            try {
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)  // photo picker, no storage perm
                    Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                else Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                // The result comes back through onMainActivityResult, matched by PICK_REQ.
                a.startActivityForResult(intent, PICK_REQ)
            } catch (t: Throwable) {
                // fire-and-forget: emit the error instead of letting the caller hang
                try { a.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK_REQ) }
                catch (t2: Throwable) { Log.w("SelrilioVoice", "pickImage: ${t2.javaClass.simpleName}"); emitImage("error", "NO_PICKER") }
            }
        }
    }

    override fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onMainActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored here.
        if (requestCode != PICK_REQ) return
        val uri = data?.data
        // A non-OK result or a missing uri is reported as cancel.
        if (resultCode != Activity.RESULT_OK || uri == null) { emitImage("cancel", ""); return }
        val a = activity ?: run { emitImage("error", "NO_ACTIVITY"); return }
        // decode and encode off the UI thread
        Thread {
            try {
                // return@Thread ends the worker after the error has been emitted.
                val bmp = decode(a, uri) ?: run { emitImage("error", "DECODE"); return@Thread }
                val baos = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                Log.i("SelrilioVoice", "image picked ${bmp.width}x${bmp.height} ${baos.size()} bytes")
                // NO_WRAP keeps the Base64 text on one line without newline characters.
                emitImage("ok", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP))
            } catch (t: Throwable) { Log.w("SelrilioVoice", "image read failed: ${t.javaClass.simpleName}"); emitImage("error", "READ") }
        }.start()
    }

    /** Decodes the image scaled down so its longer side is about 1600 px at most. */
    private fun decode(act: Activity, uri: Uri): Bitmap? {
        // On P and later the scaling happens during decoding: a 4000x3000 image has m 4000 and is
        // decoded at 1600x1200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val src = ImageDecoder.createSource(act.contentResolver, uri)
            return ImageDecoder.decodeBitmap(src) { dec, info, _ ->
                val w = info.size.width; val h = info.size.height
                val m = max(w, h)
                if (m > 1600) dec.setTargetSize(max(1, w * 1600 / m), max(1, h * 1600 / m))
                dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE   // pixels are read immediately
            }
        }
        // The fallback path first reads only the bounds, without pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        act.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var s = 1
        // The sample size doubles while the halved long side stays at least 1600: for 4000, s
        // becomes 2 because 2000 ≥ 1600 and stops there because 1000 < 1600, so about 2000 px
        // results; if the bounds could not be read the sizes are -1 and s stays 1.
        while (max(opts.outWidth, opts.outHeight) / (s * 2) >= 1600) s *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = s }
        // A second stream is opened because the bounds pass has consumed the first.
        return act.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o2) }
    }
}
