package ru.obbeto.chat;

final class VideoViewRefresher implements Runnable {
    private final iloeWatch watch;

    VideoViewRefresher(iloeWatch watch) {
        this.watch = watch;
    }

    @Override
    public final void run() {
        // Resets the remote layout position and reapplies scaling and mirroring. requestLayout
        // makes the changes take effect. After shutdown the renderer is gone, so nothing changes.
        if (watch.remoteRenderer == null) return;
        watch.remoteLayout.setPercents(0, 0, 100, 100);
        watch.remoteRenderer.setScalingType(watch.scalingType);
        watch.remoteRenderer.setMirror(watch.remoteFrontCamera);
        watch.remoteRenderer.requestLayout();
    }
}
