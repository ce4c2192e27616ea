/*
 * Turns horizontal swipes on a ViewFlipper into page changes and keeps a RadioGroup indicator in
 * step. A finger-down stores the start x on the activity. On lift or cancel, a leftward move shows
 * the next page and a rightward move the previous one, each with its own animations. Then the
 * radio button at the displayed index is checked. Any nonzero difference counts, and equal
 * positions change nothing.
 */
package ru.obbeto.chat;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

final class SwipeTouchListener implements View.OnTouchListener {

    private final iloeApp context;

    SwipeTouchListener(iloeApp activity) {

        this.context = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        // The listener must be attached to a ViewFlipper; any other view makes this cast throw.
        ViewFlipper pager = (ViewFlipper) view;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start x is kept in swipeStartX until the finger lifts.
                context.swipeStartX = event.getX();
                // Returning true for ACTION_DOWN is what makes the view receive the later UP or
                // CANCEL events.
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture is treated like a lift, so it can still change the page.
            case MotionEvent.ACTION_UP:
                float last = event.getX();
                // Start 300 and end 120 means a leftward swipe, which shows the next page;
                // ViewFlipper wraps from the last page to the first.
                if (context.swipeStartX > last) {
                    pager.setInAnimation(context.appContext, R.anim.next_in);
                    pager.setOutAnimation(context.appContext, R.anim.next_out);
                    pager.showNext();
                }
                else if (context.swipeStartX < last) {
                    pager.setInAnimation(context.appContext, R.anim.prev_in);
                    pager.setOutAnimation(context.appContext, R.anim.prev_out);
                    pager.showPrevious();
                }
                RadioGroup bar = context.findViewById(R.id.indicate);
                if (bar != null) {
                    // Assumes the indicator buttons are in the same order as the flipper's
                    // children.
                    RadioButton rb = (RadioButton)bar.getChildAt(pager.getDisplayedChild());
                    if (rb != null) {
                        rb.setChecked(true);
                    }
                }
                return true;
            default:
                break;
        }

        return false;
    }
}
