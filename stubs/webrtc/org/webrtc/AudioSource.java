// Plain stand-in of WebRTC's AudioSource: no media.
package org.webrtc;

public final class AudioSource {
    public void dispose() {
    }
}
