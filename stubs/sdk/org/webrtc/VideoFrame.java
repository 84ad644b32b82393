// Stand-in for org.webrtc.VideoFrame: media is plain, so no frame is ever made.
package org.webrtc;

public class VideoFrame {
}
