// Plain stand-in of WebRTC's MediaStream: no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public final class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    /**
     * Returns nothing, while WebRTC's addTrack returns a boolean.
     */
    public void addTrack(AudioTrack track) {
        audioTracks.add(track);
    }

    public void addTrack(VideoTrack track) {
        videoTracks.add(track);
    }
}
