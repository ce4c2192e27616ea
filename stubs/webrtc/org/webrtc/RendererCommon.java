// Plain stand-in of WebRTC's RendererCommon: no media, renderers draw nothing.
package org.webrtc;

public final class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }

    public interface RendererEvents {
    }
}
