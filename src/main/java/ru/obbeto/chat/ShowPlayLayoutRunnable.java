/*
 * Reveals the playVi layout for a media item whose progress bar has finished. It climbs three
 * parents from the bar and searches that ancestor's subtree.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

final class ShowPlayLayoutRunnable implements Runnable {

    private final ProgressBar progressBar;

    ShowPlayLayoutRunnable(ProgressBar progressBar) {

        this.progressBar = progressBar;
    }

    @Override
    public final void run() {

        // The bar must sit at least three levels deep; only the third ancestor is checked for
        // null, and it must be a View for the cast.
        View viewParent = (View) this.progressBar.getParent().getParent().getParent();

        if (viewParent != null) {

            RelativeLayout rl = viewParent.findViewById(R.id.playVi);

            if (rl != null) {
                rl.setVisibility(View.VISIBLE);
            }
        }
    }
}
