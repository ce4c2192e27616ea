/*
 * Shows or updates the reconnect banner in an iloeCam activity with the attempt number fixed when
 * the runnable was created.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class CamStatusRunnable implements Runnable {
    private final iloeCam activity;
    private final int attempt;
    
    CamStatusRunnable(final iloeCam ilc, final int attempt) { this.activity = ilc; this.attempt = attempt; }
    
    @Override
    public final void run() {
        final RelativeLayout retryConnection = activity.findViewById(R.id.retryConnection);
        if (retryConnection == null) {
            return;
        }
        // If a retry text already exists, only its text changes. Otherwise the container is
        // emptied, iloeretry is inflated without attaching, filled in and added, and the container
        // is made visible. The attempt is passed as a string, so attempt 3 fills the format with
        // "3".
        TextView tv = retryConnection.findViewById(R.id.retryText);
        if (tv != null) {
            tv.setText(String.format(activity.getResources().getString(R.string.reConnectSearch), String.valueOf(attempt)));
        } else {
            retryConnection.removeAllViews();
            final View infla = activity.getLayoutInflater().inflate(R.layout.iloeretry, retryConnection, false);
            tv = infla.findViewById(R.id.retryText);
            if (tv != null) {
                tv.setText(String.format(activity.getResources().getString(R.string.reConnectSearch), String.valueOf(attempt)));
            }
            retryConnection.addView(infla);
            retryConnection.setVisibility(View.VISIBLE);
        }
    }
}
