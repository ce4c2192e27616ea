// Plain stand-in of WebRTC's Camera2Enumerator: no camera; it reports itself unsupported and lists no device.
package org.webrtc;

import android.content.Context;

public final class Camera2Enumerator implements CameraEnumerator {
    public static boolean isSupported(Context context) {
        return false;
    }

    public Camera2Enumerator(Context context) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return null;
    }
}
