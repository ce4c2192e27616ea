/*
 * Counts down self-destructing media messages, ticking a ViewTimerTask shared with the activity.
 * Each tick first requires the target view to exist and be shown, then decrements remaining. At
 * zero it stops the task, labels the message through markMessageDeleted and deletes each path in
 * filePaths. It then nulls filePaths and targetView so later ticks return at the first check. Any
 * exception is swallowed, and the fields it would have reached are left as they were.
 */
package ru.obbeto.chat;

import android.widget.TextView;

final class CountdownTickRunnable implements Runnable {

    private final iloeApp.ViewTimerTask task;

    CountdownTickRunnable(iloeApp.ViewTimerTask task) {

        this.task = task;
    }

    @Override
    public final void run() {

        try {

            if (task.targetView == null) return;

            // isShown is false when the view or any ancestor is not visible, so the countdown
            // pauses instead of running down unseen.
            if (!task.targetView.isShown()) return;

            // With remaining = 3, the view shows 2, then 1, and the third tick takes the zero
            // branch.
            task.remaining = task.remaining - 1;

            // At zero the timer stops, the message gets a label chosen by mediaKind, and its files
            // are deleted.
            if (task.remaining <= 0) {

                task.stop();

                if (task.targetView != null) {
                    // Photo (1) and video (2) also show the number on every tick; audio (3) only gets the
                    // final label.
                    switch (task.mediaKind) {
                        case 1: {
                            task.app.markMessageDeleted(task.targetView,
                                    task.app.resolveText(R.string.phBoom));
                            break;
                        }
                        case 2: {
                            task.app.markMessageDeleted(task.targetView,
                                    task.app.resolveText(R.string.viBoom));
                            break;
                        }
                        // Any mediaKind other than 1, 2 or 3 gets no label, though its files are
                        // still deleted.
                        case 3: {
                            task.app.markMessageDeleted(task.targetView,
                                    task.app.resolveText(R.string.auBoom));
                        }
                    }
                }

                // A failure while deleting jumps to the catch, so filePaths and targetView keep
                // their values and later ticks run this branch again.
                for (int i = 0; i < task.filePaths.size(); i++) {
                    ChatHelper.deleteFile(task.filePaths.get(i));
                }

                task.filePaths = null;

                task.targetView = null;

                return;
            }

            if ((task.mediaKind == 1 || task.mediaKind == 2) && task.targetView != null) {

                ((TextView) task.targetView).setText(String.valueOf(task.remaining));
            }
        }
        catch (Exception ignored) {
        }
    }
}
