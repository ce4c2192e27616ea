/*
 * Shows the reconnect attempt count in the retryConnection area of iloeWatch. If a retryText view
 * already exists, only its text is updated. Otherwise the area's contents are replaced with a
 * fresh iloeretry layout and the area is made visible.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class RetryCountUpdater implements Runnable {
    private final iloeWatch watch;
    private final int count;

    RetryCountUpdater(iloeWatch watch, int count) {
        this.watch = watch;
        this.count = count;
    }

    @Override
    public final void run() {
        RelativeLayout retryLayout = watch.findViewById(R.id.retryConnection);
        if (retryLayout == null) {
            return;
        }
        TextView retryText = retryLayout.findViewById(R.id.retryText);
        // RetryHider empties this layout. After a hide, this lookup therefore fails, and the slow
        // path below rebuilds the layout and shows it.
        if (retryText != null) {
            // The count is passed as a string, so a count of 3 fills reConnectSearch's placeholder
            // with "3".
            retryText.setText(String.format(watch.getResources().getString(R.string.reConnectSearch), String.valueOf(count)));
            return;
        }
        retryLayout.removeAllViews();
        View retryView = watch.getLayoutInflater().inflate(R.layout.iloeretry, retryLayout, false);
        TextView newRetryText = retryView.findViewById(R.id.retryText);
        if (newRetryText != null) {
            newRetryText.setText(String.format(watch.getResources().getString(R.string.reConnectSearch), String.valueOf(count)));
        }
        retryLayout.addView(retryView);
        retryLayout.setVisibility(View.VISIBLE);
    }
}
