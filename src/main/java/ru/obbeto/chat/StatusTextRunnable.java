/*
 * Sets the call screen's status text to a given string, skipped while talk.statusView is null;
 * StatusTextResRunnable does the same from a resource id.
 */
package ru.obbeto.chat;

final class StatusTextRunnable implements Runnable {
    private final iloeTalk talk;
    private final String text;

    StatusTextRunnable(iloeTalk talk, String text) {
        this.talk = talk;
        this.text = text;
    }

    @Override
    public void run() {
        if (talk.statusView != null) {
            talk.statusView.setText(text);
        }
    }
}
