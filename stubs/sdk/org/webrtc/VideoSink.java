// Stand-in for org.webrtc.VideoSink: a receiver of video frames (media is plain, so none arrive).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
