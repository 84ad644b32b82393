// Stand-in for org.webrtc.Camera1Enumerator: lists the device's cameras (android.hardware.Camera);
// its capturers give no frames but switch between those cameras.
package org.webrtc;

import android.hardware.Camera;

import java.util.Arrays;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = cameraInfo(i);
            names[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return cameraInfo(cameraIndex(deviceName)).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Never calls the events handler or opens a camera, unlike WebRTC's capturer.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private String currentName = deviceName;

            @Override
            public void startCapture(int width, int height, int framerate) {
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void dispose() {
            }

            // Switches at once, even before startCapture; WebRTC switches later on its camera
            // thread.
            @Override
            public void switchCamera(CameraSwitchHandler switchEventsHandler) {
                String[] names = getDeviceNames();
                if (names.length < 2) {
                    switchEventsHandler.onCameraSwitchError("No camera to switch to.");
                    return;
                }
                currentName = names[(cameraIndex(currentName) + 1) % names.length];
                switchEventsHandler.onCameraSwitchDone(isFrontFacing(currentName));
            }
        };
    }

    /**
     * An unknown name gives -1 here; WebRTC throws IllegalArgumentException.
     */
    private int cameraIndex(String deviceName) {
        return Arrays.asList(getDeviceNames()).indexOf(deviceName);
    }

    private static Camera.CameraInfo cameraInfo(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }
}
