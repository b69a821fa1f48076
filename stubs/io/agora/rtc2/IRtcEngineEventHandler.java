// Stand-in for the Agora voice SDK's event handler: the voice service's callbacks that the plugin
// overrides. Here a test or the example plays the service by calling them.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
        public int vad;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onTokenPrivilegeWillExpire(String token) {
    }

    public void onRequestToken() {
    }

    public void onAudioPublishStateChanged(String channel, int oldState, int newState, int elapsed) {
    }

    public void onLocalAudioStateChanged(int state, int reason) {
    }

    public void onError(int err) {
    }
}
