package ru.obbeto.chat;

/**
 * The peer's state in the room changed, so its last activity status no longer holds.
 */
final class RoomUpdateTask implements Runnable {
    private final iloeApp app;

    RoomUpdateTask(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        app.maybeShowHint(true);
    }
}
