/*
 * Reports lack of storage space: it clears the status message with an empty string, then shows a
 * short toast built with the activity's appContext.
 */
package ru.obbeto.chat;

import android.widget.Toast;

final class ShowNoSpaceToast implements Runnable {

    private final iloeApp app;

    ShowNoSpaceToast(iloeApp activity) {

        this.app = activity;
    }

    @Override
    public final void run() {

        app.showStatusMessage("");

        Toast.makeText(app.appContext, app.resolveText(R.string.noSpace), Toast.LENGTH_SHORT).show();
    }
}
