package ru.obbeto.chat;

import android.widget.TextView;

final class CountdownTickRunnable implements Runnable {

    private final iloeApp.ViewTimerTask counter;

    CountdownTickRunnable(iloeApp.ViewTimerTask counter) {

        this.counter = counter;
    }

    @Override
    public final void run() {

        iloeApp.ViewTimerTask ct = this.counter;

        try {

            if (ct.targetView == null) return;

            // A tick is skipped while the view is not shown, so the countdown pauses off-screen.
            if (!ct.targetView.isShown()) return;

            ct.remaining = ct.remaining - 1;

            // At zero the timer stops, the message gets a label chosen by mediaKind, and its files
            // are deleted.
            if (ct.remaining <= 0) {

                ct.stop();

                if (ct.targetView != null) {
                    // Photo (1) and video (2) also show the number on every tick; audio (3) only gets the
                    // final label.
                    switch (ct.mediaKind) {
                        case 1: {
                            ct.app.markMessageDeleted(ct.targetView,
                                    ct.app.resolveText(R.string.phBoom));
                            break;
                        }
                        case 2: {
                            ct.app.markMessageDeleted(ct.targetView,
                                    ct.app.resolveText(R.string.viBoom));
                            break;
                        }
                        case 3: {
                            ct.app.markMessageDeleted(ct.targetView,
                                    ct.app.resolveText(R.string.auBoom));
                        }
                    }
                }

                for (int i = 0; i < ct.filePaths.size(); i++) {
                    ChatHelper.deleteFile(ct.filePaths.get(i));
                }

                // With these references cleared, any later tick returns at the first check.
                ct.filePaths = null;

                ct.targetView = null;

                return;
            }

            if ((ct.mediaKind == 1 || ct.mediaKind == 2) && ct.targetView != null) {

                ((TextView) ct.targetView).setText(String.valueOf(ct.remaining));
            }
        }
        catch (Exception ignored) {
        }
    }
}
