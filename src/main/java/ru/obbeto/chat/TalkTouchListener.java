/*
 * Lets a locked call screen be unlocked by swiping up while the phone is away from the ear. Only
 * in that state does it consume touches: the finger's Y on down is kept in talk.touchDownY and
 * compared with the Y on up or cancel. In any other state it returns false, so other handlers see
 * the event.
 */
package ru.obbeto.chat;

import android.view.MotionEvent;
import android.view.View;

final class TalkTouchListener implements View.OnTouchListener {
    private final iloeTalk talk;
    private final int swipeThreshold;

    TalkTouchListener(iloeTalk talk, int swipeThreshold) {
        this.talk = talk;
        this.swipeThreshold = swipeThreshold;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (talk.awayFromEar && talk.locked) {
                    talk.touchDownY = event.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (talk.awayFromEar && talk.locked) {
                    float touchUpY = event.getY();
                    // Screen Y grows downward, so an upward swipe gives a positive distance: down
                    // at 900 and up at 700 gives 200, which unlocks with a threshold of 150.
                    float dist = talk.touchDownY - touchUpY;
                    // An upward swipe of at least the threshold unlocks the screen
                    if (dist >= swipeThreshold)
                        talk.unlockScreen(true);
                    return true;
                }
                break;
        }
        return false;
    }
}
