package ru.obbeto.chat;

final class CamRefreshRunnable implements Runnable {
    private final iloeCam activity;
    
    CamRefreshRunnable(final iloeCam ilc) { this.activity = ilc; }
    
    @Override
    public final void run() {
        // The remote renderer gets 0,0,100,100 and the local one 72,3,25,25.
        // After close the renderers are released and gone, so a late request changes nothing.
        if (activity.localView == null) return;
        activity.remoteLayout.setPercents(0, 0, 100, 100);
        activity.remoteView.setScalingType(activity.scalingType);
        // When feeds are swapped, each renderer takes the other side's mirror setting.
        activity.remoteView.setMirror(activity.flipped ? activity.frontCamera : activity.remoteFrontCamera);
        activity.remoteView.requestLayout();
        activity.localLayout.setPercents(72, 3, 25, 25);
        activity.localView.setScalingType(activity.scalingType);
        activity.localView.setMirror(activity.flipped ? activity.remoteFrontCamera : activity.frontCamera);
        activity.localView.requestLayout();
    }
}
