// Plain stand-in of WebRTC's SessionDescription.
package org.webrtc;

public final class SessionDescription {
    public enum Type {
        /**
         * Only OFFER and ANSWER exist, while WebRTC also has PRANSWER.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase());
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
