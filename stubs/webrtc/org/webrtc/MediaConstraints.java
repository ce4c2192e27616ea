// Plain stand-in of WebRTC's MediaConstraints: no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Only mandatory pairs; WebRTC also keeps an optional list.
 */
public final class MediaConstraints {
    public static final class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
