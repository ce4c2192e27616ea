// Plain stand-in of WebRTC's CameraEnumerationAndroid: no camera, only the capture format type.
package org.webrtc;

/**
 * Only the capture format type exists here; WebRTC's class also has closest-size and frame-rate
 * helpers.
 */
public final class CameraEnumerationAndroid {
    public static final class CaptureFormat {
        public static final class FramerateRange {
            public final int min;
            public final int max;

            FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }
    }
}
