/*
 * Sets the call screen's status text from a string resource id, doing nothing while
 * talk.statusView is null; as a Runnable it can be posted to the thread that owns the view.
 */
package ru.obbeto.chat;

final class StatusTextResRunnable implements Runnable {
    private final iloeTalk talk;
    private final int textRes;

    StatusTextResRunnable(iloeTalk talk, int textRes) {
        this.talk = talk;
        this.textRes = textRes;
    }

    @Override
    public void run() {
        if (talk.statusView != null) {
            talk.statusView.setText(talk.getResources().getString(textRes));
        }
    }
}
