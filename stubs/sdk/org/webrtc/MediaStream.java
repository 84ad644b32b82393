// Stand-in for org.webrtc.MediaStream: the remote stream of a PeerConnection, with its one video and one audio track.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks;
    public final List<AudioTrack> audioTracks;

    MediaStream(VideoTrack videoTrack, AudioTrack audioTrack) {
        videoTracks = Collections.singletonList(videoTrack);
        audioTracks = Collections.singletonList(audioTrack);
    }
}
