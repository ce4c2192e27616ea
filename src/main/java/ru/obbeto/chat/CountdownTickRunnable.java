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

            // At zero the timer stops, the message gets a label chosen by index, and its entries
            // are removed from the session.
            if (ct.remaining <= 0) {

                ct.stop();

                if (ct.targetView != null) {
                    // Indexes 1 and 2 also show the number on every tick; index 3 only gets the
                    // final label.
                    switch (ct.index) {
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

                for (int i1 = 0; i1 < ct.textList.size(); i1++) {
                    ChatHelper.deleteFile(ct.textList.get(i1));
                }

                // With these references cleared, any later tick returns at the first check.
                ct.textList = null;

                ct.targetView = null;

                return;
            }

            if ((ct.index == 1 || ct.index == 2) && ct.targetView != null) {

                ((TextView) ct.targetView).setText(String.valueOf(ct.remaining));
            }
        }
        catch (Exception e1) {
        }
    }
}
