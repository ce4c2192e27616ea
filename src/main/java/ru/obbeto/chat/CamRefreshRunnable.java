package ru.obbeto.chat;

final class CamRefreshRunnable implements Runnable {
    private final iloeCam activity;
    
    CamRefreshRunnable(final iloeCam ilc) { this.activity = ilc; }
    
    @Override
    public final void run() {
        // The remote renderer gets 0,0,100,100 and the local one 72,3,25,25, where 3+22 evaluates
        // to 25.
        activity.remoteRenderLayout.setPosition(0, 0, 100, 100);
        activity.remoteRender.setScalingType(activity.scalingType);
        // When feeds are swapped, each renderer takes the other side's mirror setting.
        activity.remoteRender.setMirror(activity.swappedFeeds ? activity.localMirror : activity.remoteMirror);
        activity.remoteRender.requestLayout();
        activity.localRenderLayout.setPosition(72, 3, 25, 3+22);
        activity.localRender.setScalingType(activity.scalingType);
        activity.localRender.setMirror(activity.swappedFeeds ? activity.remoteMirror : activity.localMirror);
        activity.localRender.requestLayout();
    }
}
