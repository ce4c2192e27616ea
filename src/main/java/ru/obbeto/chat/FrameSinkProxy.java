package ru.obbeto.chat;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Forwards frames to a swappable sink; frames are dropped while none is set.
 */
final class FrameSinkProxy implements VideoSink {
    private VideoSink sink;

    @Override
    public final void onFrame(VideoFrame videoFrame) {

        if (sink == null) return;

        this.sink.onFrame(videoFrame);
    }

    /**
     * Pass null to detach. Returns this so calls can be chained.
     */
    final synchronized FrameSinkProxy setSink(VideoSink sink) {

        this.sink = sink;

        return this;
    }
}
