/*
 * Negative-button handler of the color dialog; it passes null, not a color, to the activity's
 * applyThemeColor.
 */
package ru.obbeto.chat;

import android.content.DialogInterface;

final class RandomColorClickListener implements DialogInterface.OnClickListener {

    private final iloeApp activity;

    RandomColorClickListener(iloeApp activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        this.activity.applyThemeColor(null);
    }
}
