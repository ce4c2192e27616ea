/*
 * Shows the retry text in the decline colour on the app's status label, and does nothing while
 * that label is null.
 */
package ru.obbeto.chat;

import android.support.v4.content.ContextCompat;

final class DeclineTextUpdater implements Runnable {
    private final iloeApp app;
    DeclineTextUpdater(iloeApp app) {this.app=app;}
    @Override
    public void run() {
        if(app.statusText!=null){
            app.statusText.setTextColor(ContextCompat.getColor(app,
                            R.color.colorDecline));
            app.statusText.setText(app.resolveText(R.string.tryCap));

        }
    }
}
