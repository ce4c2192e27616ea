package ru.obbeto.chat;

import android.content.DialogInterface;

final class LeaveClickListener implements DialogInterface.OnClickListener {

    private final iloeApp app;

    LeaveClickListener(iloeApp activity) {

        this.app = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // The callback is detached before release(), so release() runs with no callback set.
        ChatHelper.setListener(null);

        ChatHelper.release();

        app.showScreen(10, true, true, app.resolveText(R.string.leave));
    }
}
