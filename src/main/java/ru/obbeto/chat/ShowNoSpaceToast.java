package ru.obbeto.chat;

import android.widget.Toast;

final class ShowNoSpaceToast implements Runnable {

    private final iloeApp activity;

    ShowNoSpaceToast(iloeApp activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {

        iloeApp app = this.activity;

        // Clears the status message first, then shows the toast through appContext.
        app.showStatusMessage("");

        Toast.makeText(app.appContext, app.resolveText(R.string.noSpace), Toast.LENGTH_SHORT).show();
    }
}
