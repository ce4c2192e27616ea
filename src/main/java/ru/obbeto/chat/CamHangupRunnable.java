/*
 * Clears the reconnect banner in an iloeCam activity by emptying the retryConnection container and
 * hiding it, so the next status update inflates a fresh retry view.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.RelativeLayout;

final class CamHangupRunnable implements Runnable {
    private final iloeCam activity;
    
    CamHangupRunnable(final iloeCam ilc) { this.activity = ilc; }
    
    @Override
    public final void run() {
        final RelativeLayout retryConnection = activity.findViewById(R.id.retryConnection);
        if (retryConnection != null) {
            retryConnection.removeAllViews();
            retryConnection.setVisibility(View.GONE);
        }
    }
}
