// Plain stand-in of WebRTC's EglBase: no EGL, renderers draw nothing.
package org.webrtc;

public final class EglBase {
    public static final class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
