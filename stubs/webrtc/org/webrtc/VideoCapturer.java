// Plain stand-in of WebRTC's VideoCapturer: no camera, no media.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void changeCaptureFormat(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
