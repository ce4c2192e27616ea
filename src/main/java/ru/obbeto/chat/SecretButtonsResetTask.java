package ru.obbeto.chat;

/**
 * Hides the four call buttons before the server's button states are applied, and shows the lock.
 */
final class SecretButtonsResetTask implements Runnable {
    private final iloeApp app;

    SecretButtonsResetTask(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        for (int kind = 1; kind <= 4; kind++) {
            new ButtonVisibilitySetter(app, kind, 0).run();
        }
        new LockShower(app).run();
    }
}
