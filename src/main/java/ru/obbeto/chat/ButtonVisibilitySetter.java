/*
 * Shows or hides one of four buttons on the iloeApp screen. The button is chosen by a numeric
 * kind, and run() looks it up, maps the flag to a visibility and applies it.
 */
package ru.obbeto.chat;

import android.view.View;

final class ButtonVisibilitySetter implements Runnable {
    private final iloeApp app;
    private final int buttonKind;
    private final int visible;

    ButtonVisibilitySetter(iloeApp app, int buttonKind, int visible) {
        this.app = app;
        this.buttonKind = buttonKind;
        this.visible = visible;
    }

    @Override
    public final void run() {
        View button;
        // Kinds 1 to 4 map to talk, call, cast and watch. Any other kind leaves button null, so
        // run() changes nothing.
        switch (buttonKind) {
            case 1:
                button = app.findViewById(R.id.talk);
                break;
            case 2:
                button = app.findViewById(R.id.call);
                break;
            case 3:
                button = app.findViewById(R.id.cast);
                break;
            case 4:
                button = app.findViewById(R.id.watch);
                break;
            default:
                button = null;
                break;
        }
        // Only a flag of exactly 1 shows the button. Any other value hides it with GONE, which
        // also releases its layout space.
        int visibility = visible == 1 ? View.VISIBLE : View.GONE;
        if (button != null) {
            button.setVisibility(visibility);
        }
    }
}
