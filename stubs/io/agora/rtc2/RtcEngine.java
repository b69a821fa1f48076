// Stand-in for the Agora voice SDK's engine, a native library that talks to Agora's cloud and
// can't run here. It keeps the process's one engine, its config and what it was told, and answers
// a join at once through the config's event handler.
package io.agora.rtc2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RtcEngine {
    private static RtcEngine current;

    public final RtcEngineConfig config;
    public String channel;
    public boolean localMuted;
    public boolean allRemoteMuted;
    public final Map<Integer, Boolean> remoteMuted = new ConcurrentHashMap<>();

    private RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) {
        current = new RtcEngine(config);
        return current;
    }

    public static synchronized void destroy() {
        current = null;
    }

    /** The engine that create() made and destroy() has not dropped, or null. */
    public static synchronized RtcEngine getCurrent() {
        return current;
    }

    /**
     * Always 0 here, with no effect on audio.
     */
    public int enableAudio() {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean speakerphone) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }

    /**
     * Calls onJoinChannelSuccess at once on the caller's thread, before returning; the Agora SDK
     * reports it later from its own callback thread.
     */
    public int joinChannel(String token, String channelName, int uid, ChannelMediaOptions options) {
        if (channelName == null || channelName.isEmpty()) return -2;
        channel = channelName;
        config.mEventHandler.onJoinChannelSuccess(channelName, uid, 0);
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localMuted = muted;
        return 0;
    }

    /** The switch for all remotes also sets each remote's own mute. */
    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteMuted = muted;
        remoteMuted.replaceAll((uid, was) -> muted);
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        remoteMuted.put(uid, muted);
        return 0;
    }

    public int renewToken(String token) {
        return channel == null ? -3 : 0;
    }
}
