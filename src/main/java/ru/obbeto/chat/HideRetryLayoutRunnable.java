/*
 * Clears and hides the retryConnection layout: all child views are removed, then it is set to
 * GONE. Nothing happens if the activity has no such view.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.RelativeLayout;

final class HideRetryLayoutRunnable implements Runnable {

    private final iloeApp app;

    HideRetryLayoutRunnable(iloeApp activity) {

        this.app = activity;
    }

    @Override
    public final void run() {

        RelativeLayout retryLayout = app.findViewById(R.id.retryConnection);

        if (retryLayout == null) return;

        retryLayout.removeAllViews();

        retryLayout.setVisibility(View.GONE);
    }
}
