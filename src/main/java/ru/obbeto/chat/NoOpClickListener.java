/*
 * Does nothing on a dialog click; it is stateless, so one shared instance is exposed and the
 * private constructor stops others.
 */
package ru.obbeto.chat;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

    static final DialogInterface.OnClickListener instance = new NoOpClickListener();

    private NoOpClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
