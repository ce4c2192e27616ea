/*
 * Forwards each WebRTC video frame to a target sink that can be swapped at any time, and drops
 * frames while no target is set.
 */
package ru.obbeto.chat;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

final class FrameSinkProxy implements VideoSink {
    private volatile VideoSink sink;

    @Override
    public final void onFrame(VideoFrame videoFrame) {

        // Reads the volatile field once, so a setSink(null) on another thread between the check
        // and the call cannot cause a null dereference.
        VideoSink sink = this.sink;
        if (sink == null) return;

        sink.onFrame(videoFrame);
    }

    final synchronized FrameSinkProxy setSink(VideoSink sink) {

        this.sink = sink;

        return this;
    }
}
