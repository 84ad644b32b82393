// Stand-in for org.webrtc.MediaStream: the remote stream of a PeerConnection, with its one video track.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks;

    MediaStream(VideoTrack videoTrack) {
        videoTracks = Collections.singletonList(videoTrack);
    }
}
