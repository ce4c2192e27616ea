/*
 * Sets the progress bar to GONE, which takes it out of layout entirely; as a Runnable it can be
 * posted to the UI thread.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.ProgressBar;

final class HideProgressBarRunnable implements Runnable {

    private final ProgressBar progressBar;

    HideProgressBarRunnable(ProgressBar progressBar) {

        this.progressBar = progressBar;
    }

    @Override
    public final void run() {

        this.progressBar.setVisibility(View.GONE);
    }
}
