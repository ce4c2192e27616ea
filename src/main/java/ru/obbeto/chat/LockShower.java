/*
 * Shows the iloeApp lock view and tags it 1, the counterpart of LockHider's tag 2. A missing view
 * is skipped.
 */
package ru.obbeto.chat;

import android.view.View;

final class LockShower implements Runnable {
    private final iloeApp app;

    LockShower(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        View lock = this.app.findViewById(R.id.lock);
        if (lock == null) {
            return;
        }
        lock.setVisibility(View.VISIBLE);
        lock.setTag(1);
    }
}
