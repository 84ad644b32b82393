// Stand-in for org.webrtc.VideoFrame: media is plain, so a frame carries no picture (a blank frame).
package org.webrtc;

public class VideoFrame {
}
