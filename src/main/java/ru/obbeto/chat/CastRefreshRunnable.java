package ru.obbeto.chat;

final class CastRefreshRunnable implements Runnable {
    private final iloeCast activity;
    
    CastRefreshRunnable(final iloeCast ilc) { this.activity = ilc; }
    
    @Override
    public final void run() {
        // Without remote video, the local renderer fills the whole area with its own mirror
        // setting and flipped is ignored. After close the renderers are gone, so nothing changes.
        if (activity.localView == null) return;
        if (activity.hasVideo) {
            activity.remoteLayout.setPercents(0, 0, 100, 100);
            activity.remoteView.setScalingType(activity.scalingType);
            activity.remoteView.setMirror(activity.flipped ? activity.frontCamera : activity.remoteFrontCamera);
            activity.remoteView.requestLayout();
            // The local inset's top offset is 3 when the header is hidden and 12 when it is shown.
            activity.localLayout.setPercents(72, activity.videoLayoutSet ? 3 : 12, 25, 25);
            activity.localView.setScalingType(activity.scalingType);
            activity.localView.setMirror(activity.flipped ? activity.remoteFrontCamera : activity.frontCamera);
            activity.localView.requestLayout();
        } else {
            activity.localLayout.setPercents(0, 0, 100, 100);
            activity.localView.setScalingType(activity.scalingType);
            activity.localView.setMirror(activity.frontCamera);
            activity.localView.requestLayout();
        }
    }
}
