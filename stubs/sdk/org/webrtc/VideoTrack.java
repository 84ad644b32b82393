// Stand-in for org.webrtc.VideoTrack: the remote video of a PeerConnection. Media is plain: once the
// connection is made the track delivers one plain (blank) frame to each of its sinks, and to a sink
// added later at once, so renderers see their first frame (see PeerConnection).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile boolean live;

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        if (live) {
            sink.onFrame(new VideoFrame());
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void start() {
        live = true;
        for (VideoSink sink : sinks) {
            sink.onFrame(new VideoFrame());
        }
    }
}
