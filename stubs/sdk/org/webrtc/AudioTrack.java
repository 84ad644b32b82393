// Stand-in for org.webrtc.AudioTrack: the remote audio of a PeerConnection. Media is plain, so no sound
// plays; the track keeps whether it is enabled, as a real track plays or mutes its audio by that flag.
package org.webrtc;

public class AudioTrack {
    private volatile boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
