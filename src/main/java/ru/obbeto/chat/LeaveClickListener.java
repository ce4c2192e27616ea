package ru.obbeto.chat;

import android.content.DialogInterface;

final class LeaveClickListener implements DialogInterface.OnClickListener {

    private final iloeApp activity;

    LeaveClickListener(iloeApp activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        iloeApp app = this.activity;

        // The callback is detached before leave(), so leave() runs with no callback set.
        ChatHelper.setListener(null);

        ChatHelper.release();

        app.showScreen(10, true, true, app.resolveText(R.string.leave));
    }
}
