/*
 * Once the call is ready and not closing, toggles the activity's flipped flag and passes the new
 * value to connection.switchRenderers. The flag is flipped first, so the connection always gets
 * the new state.
 */
package ru.obbeto.chat;

import android.view.View;

final class ToggleFlagClickListener implements View.OnClickListener {

    private final iloeCam activity;

    ToggleFlagClickListener(iloeCam activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        if (activity.callReady) {

           if (activity.closing) return;

           activity.flipped = !activity.flipped;

           activity.connection.switchRenderers(activity.flipped);
        }
    }
}
