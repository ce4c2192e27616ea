package ru.obbeto.chat;

final class ResetStateTask implements Runnable {
    private final iloeApp app;

    ResetStateTask(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        iloeApp app = this.app;
        app.dismissDialogs();
        // Finishes the activity started for the current wait state (3 uses 281, 4 uses 282) before
        // resetting it to 0.
        if (app.waitState == 3) {
            app.finishActivity(281);
        } else if (app.waitState == 4) {
            app.finishActivity(282);
        }
        app.idleTimer.cancel();
        app.waitState = 0;
        app.showStatusMessage("");
        app.hideKeyboard();
    }
}
