// Plain stand-in of WebRTC's VideoFrame: no media, no frame is ever made.
package org.webrtc;

public final class VideoFrame {
}
