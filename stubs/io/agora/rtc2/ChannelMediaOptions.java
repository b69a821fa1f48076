// Stand-in for the Agora voice SDK's options for joining a channel: the fields the plugin sets.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public int clientRoleType;
    public int channelProfile;
    public boolean publishMicrophoneTrack;
    public boolean autoSubscribeAudio;
}
