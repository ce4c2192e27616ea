/*
 * Appends one chat bubble, stamped with the current hour and minute, to the fastContent list on
 * the iloeWatch screen. It inflates an incoming or own layout and tints own bubbles. When the
 * sender repeats, it tightens spacing with the previous bubble. It then prunes older bubbles,
 * scrolls to the bottom and fades the new bubble out after a delay. Each child's tag holds a
 * Boolean incoming flag, which the next run reads to decide spacing and background.
 */
package ru.obbeto.chat;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

final class ChatMessageAdder implements Runnable {
    private final iloeWatch watch;
    private final boolean incoming;
    private final String text;

    ChatMessageAdder(iloeWatch watch, boolean incoming, String text) {
        this.watch = watch;
        this.incoming = incoming;
        this.text = text;
    }

    @Override
    public final void run() {
        LinearLayout content = watch.findViewById(R.id.fastContent);
        if (content == null) {
            return;
        }
        LayoutInflater layoutInflater = watch.getLayoutInflater();
        // incoming selects msgtalkyour, otherwise msgtalkmy.
        View messageView = layoutInflater.inflate(incoming ? R.layout.msgtalkyour : R.layout.msgtalkmy, content, false);
        // A missing msg or time view ends the run before anything is attached, so no bubble
        // appears.
        TextView msgText = messageView.findViewById(R.id.msg);
        if (msgText == null) {
            return;
        }
        // Own bubbles get white text and an overlayColor fill. The background must
        // be a LayerDrawable holding a GradientDrawable under shape_id, or these casts throw.
        if (!incoming) {
            msgText.setTextColor(ContextCompat.getColor(watch, R.color.colorWhite));
            ((GradientDrawable) ((LayerDrawable) msgText.getBackground()).findDrawableByLayerId(R.id.shape_id)).setColor(watch.overlayColor);
        }
        msgText.setText(text);
        TextView timeText = messageView.findViewById(R.id.time);
        if (timeText == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // timeForm receives the 24-hour hour, then the minute, from local time; at 14:07 it gets
        // 14 and 7.
        timeText.setText(String.format(watch.getResources().getString(R.string.timeForm), hour, minute));
        // INVISIBLE keeps the time's space in the bubble without drawing it, and nothing in this
        // run makes it visible.
        timeText.setVisibility(View.INVISIBLE);
        int childCount = content.getChildCount();
        if (childCount > 0) {
            View lastChild = content.getChildAt(childCount - 1);
            // Unboxing throws if the last child has no Boolean tag. Every bubble added here gets
            // one before it is attached.
            boolean lastIncoming = (boolean) lastChild.getTag();
            // When the sender matches the previous bubble, that bubble's bottom margin is set to 2
            // dp, converted to pixels, so consecutive bubbles sit close. Its other margins are
            // zeroed.
            if (lastIncoming == incoming) {
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, watch.getResources().getDisplayMetrics());
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, margin);
                lastChild.setLayoutParams(layoutParams);
            }
            // Two incoming in a row switch the previous bubble to msgbothtalk. Its padding is read
            // first and restored, because setBackground can replace it. Any failure is swallowed.
            if (incoming && lastIncoming) {
                int identifier = watch.getResources().getIdentifier("msgbothtalk", "drawable", watch.getPackageName());
                Drawable background = ContextCompat.getDrawable(watch.appContext, identifier);
                try {
                    View lastMsg = lastChild.findViewById(R.id.msg);
                    int paddingBottom = lastMsg.getPaddingBottom();
                    int paddingTop = lastMsg.getPaddingTop();
                    int paddingRight = lastMsg.getPaddingRight();
                    int paddingLeft = lastMsg.getPaddingLeft();
                    lastMsg.setBackground(background);
                    lastMsg.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                } catch (Throwable ignored) {
                }
            }
            // Pruning only happens when more than five bubbles already exist. It removes children
            // from the front, using the childCount read before the new bubble is added.
            if (childCount > 5) {
                for (int i = 0; i < childCount - 5; i++) {
                    View oldChild = content.getChildAt(i);
                    ((ViewGroup) oldChild.getParent()).removeView(oldChild);
                }
            }
        }
        // The tag is set before attaching, so the next run can tell which side sent this bubble.
        messageView.setTag(incoming);
        content.addView(messageView);
        ScrollView scrollView = watch.findViewById(R.id.scrollMsg);
        if (scrollView != null) {
            // Posting defers the scroll until the queued layout pass has measured the new bubble.
            scrollView.post(() -> iloeWatch.scrollToBottom(scrollView));
        }
        // After a 6 second delay the bubble fades over 5 seconds to near-zero alpha, and is then
        // detached from its parent.
        messageView.animate().alpha(0.002f).setStartDelay(6000).setDuration(5000).withEndAction(() -> iloeWatch.removeFromParent(messageView));
    }
}
