// Plain stand-in of WebRTC's CameraVideoCapturer: no camera, no media.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    void switchCamera(CameraSwitchHandler handler);
}
