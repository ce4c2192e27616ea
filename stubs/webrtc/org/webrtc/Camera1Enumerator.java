// Plain stand-in of WebRTC's Camera1Enumerator: two named devices, capturers that capture nothing.
package org.webrtc;

/**
 * Fixed names "front" and "back" stand in for the device's cameras, and capturers open none.
 */
public final class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{"front", "back"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(isFrontFacing(deviceName));
    }

    private static final class Capturer implements CameraVideoCapturer {
        private boolean front;

        Capturer(boolean front) {
            this.front = front;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public void stopCapture() {
        }

        @Override
        public void dispose() {
        }

        /**
         * Only flips the flag and reports done at once on the calling thread.
         */
        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            front = !front;
            handler.onCameraSwitchDone(front);
        }
    }
}
