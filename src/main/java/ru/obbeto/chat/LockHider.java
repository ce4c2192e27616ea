/*
 * Hides the iloeApp lock view with GONE and tags it 2, the counterpart of LockShower's tag 1. A
 * missing view is skipped.
 */
package ru.obbeto.chat;

import android.view.View;

final class LockHider implements Runnable {
    private final iloeApp app;

    LockHider(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        View lock = this.app.findViewById(R.id.lock);
        if (lock == null) {
            return;
        }
        lock.setVisibility(View.GONE);
        lock.setTag(2);
    }
}
