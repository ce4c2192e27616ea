package ru.obbeto.chat;

import java.util.TimerTask;

final class iloeApp$5 extends TimerTask {
    final iloeApp app;

    iloeApp$5(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        // Stops timers and sends l=0, s=0 once. It then cancels itself so it never repeats.
        iloeApp.stopTimers(this.app);
        ChatHelper.send(ChatHelper.buildMessage(new String[]{"l", "s"}, new String[]{"0", "0"}));
        cancel();
    }
}
