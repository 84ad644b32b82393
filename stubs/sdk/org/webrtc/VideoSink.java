// Stand-in for org.webrtc.VideoSink: a receiver of video frames (plain frames, see VideoTrack).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
