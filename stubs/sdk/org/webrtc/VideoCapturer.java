// Stand-in for org.webrtc.VideoCapturer: capturers give no frames.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
