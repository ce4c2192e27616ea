package ru.obbeto.chat;

final class CastRefreshRunnable implements Runnable {
    private final iloeCast activity;
    
    CastRefreshRunnable(final iloeCast ilc) { this.activity = ilc; }
    
    @Override
    public final void run() {
        // Without remote video, the local renderer fills the whole area with its own mirror
        // setting and swappedFeeds is ignored.
        if (activity.remoteVideoActive) {
            activity.remoteRenderLayout.setPosition(0, 0, 100, 100);
            activity.remoteRender.setScalingType(activity.scalingType);
            activity.remoteRender.setMirror(activity.swappedFeeds ? activity.localMirror : activity.remoteMirror);
            activity.remoteRender.requestLayout();
            // The local inset's top offset is 3 when the header is hidden and 12 when it is shown.
            activity.localRenderLayout.setPosition(72, activity.headerHidden ? 3 : 12, 25, 25);
            activity.localRender.setScalingType(activity.scalingType);
            activity.localRender.setMirror(activity.swappedFeeds ? activity.remoteMirror : activity.localMirror);
            activity.localRender.requestLayout();
        } else {
            activity.localRenderLayout.setPosition(0, 0, 100, 100);
            activity.localRender.setScalingType(activity.scalingType);
            activity.localRender.setMirror(activity.localMirror);
            activity.localRender.requestLayout();
        }
    }
}
