/*
 * Hides the progress bar with GONE like HideProgressBarRunnable, but swallows any exception from
 * setVisibility, such as a null bar or a call off the view's thread.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.ProgressBar;

final class HideProgressBarSafely implements Runnable {

    private final ProgressBar progressBar;

    HideProgressBarSafely(ProgressBar progressBar) {

        this.progressBar = progressBar;
    }

    @Override
    public final void run() {

        try {
            this.progressBar.setVisibility(View.GONE);
        }
        catch (Exception e) {
        }
    }
}
