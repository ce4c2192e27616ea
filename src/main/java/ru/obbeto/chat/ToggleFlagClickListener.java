package ru.obbeto.chat;

import android.view.View;

final class ToggleFlagClickListener implements View.OnClickListener {

    private final iloeCam activity;

    ToggleFlagClickListener(iloeCam activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        iloeCam a = this.activity;

        if (a.callReady) {

           if (a.closing) return;

           // The local flag flips first, then the call gets the new value, so both stay in step.
           a.flipped = !a.flipped;

           a.connection.switchRenderers(a.flipped);
        }
    }
}
