package ru.obbeto.chat;

import android.view.View;

final class CastRemoteViewClick implements View.OnClickListener {
    private final iloeCast activity;
    
    CastRemoteViewClick(final iloeCast ilc) { this.activity = ilc; }
    
    @Override
    public final void onClick(View v) {
        if (!activity.callReady) { return; }
        if (activity.closed) { return; }
        // The flag is toggled locally first, then the connection gets the new value.
        activity.flipped = !activity.flipped;
        activity.connection.switchRenderers(activity.flipped);
    }
}
