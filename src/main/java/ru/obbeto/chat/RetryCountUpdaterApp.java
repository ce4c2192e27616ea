/*
 * Shows the same reconnect counter as RetryCountUpdater, but on the iloeApp screen. The message
 * pattern comes from app.resolveText rather than from resources directly.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class RetryCountUpdaterApp implements Runnable {
    private final iloeApp app;
    private final int count;

    RetryCountUpdaterApp(iloeApp app, int count) {
        this.app = app;
        this.count = count;
    }

    @Override
    public final void run() {
        RelativeLayout retryLayout = app.findViewById(R.id.retryConnection);
        if (retryLayout == null) {
            return;
        }
        TextView retryText = retryLayout.findViewById(R.id.retryText);
        // The fast path only updates the text and leaves the layout's current visibility
        // untouched.
        if (retryText != null) {
            retryText.setText(String.format(app.resolveText(R.string.reConnectSearch), String.valueOf(count)));
            return;
        }
        // The area is emptied first, so the fresh iloeretry view is its only child.
        retryLayout.removeAllViews();
        View retryView = app.getLayoutInflater().inflate(R.layout.iloeretry, retryLayout, false);
        TextView newRetryText = retryView.findViewById(R.id.retryText);
        if (newRetryText != null) {
            newRetryText.setText(String.format(app.resolveText(R.string.reConnectSearch), String.valueOf(count)));
        }
        retryLayout.addView(retryView);
        retryLayout.setVisibility(View.VISIBLE);
    }
}
