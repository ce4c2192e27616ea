/*
 * Clears and hides the iloeWatch retryConnection area with GONE. Because the children are removed,
 * the next RetryCountUpdater run inflates a fresh counter and shows the area again.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.RelativeLayout;

final class RetryHider implements Runnable {
    private final iloeWatch watch;

    RetryHider(iloeWatch watch) {
        this.watch = watch;
    }

    @Override
    public final void run() {
        RelativeLayout retryLayout = watch.findViewById(R.id.retryConnection);
        if (retryLayout != null) {
            retryLayout.removeAllViews();
            retryLayout.setVisibility(View.GONE);
        }
    }
}
