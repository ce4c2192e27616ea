/*
 * Adds one chat bubble to the fastContent list of an iloeCast activity, styles it by sender,
 * stamps it with the current time and fades it out after a delay. Each bubble is tagged with its
 * isYours flag, so the next call can compare its sender with the last child. Consecutive bubbles
 * from the same side are pulled closer, and two isYours bubbles in a row switch the earlier one to
 * the msgbothtalk background. Older bubbles are trimmed before the new one is added, and then the
 * list scrolls to the end.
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

final class CastMessageRunnable implements Runnable {
    private final iloeCast activity;
    private final boolean isYours;
    private final String message;
    
    CastMessageRunnable(final iloeCast ilc, final boolean yours, final String msg) { this.activity = ilc; this.isYours = yours; this.message = msg; }
    
    @Override
    public final void run() {
        final LinearLayout fastContent = activity.findViewById(R.id.fastContent);
        if (fastContent == null) {
            return;
        }
        
        final LayoutInflater inflater = activity.getLayoutInflater();
        // isYours true picks msgtalkyour and false picks msgtalkmy. The view is inflated with
        // fastContent's layout params but is added only further down.
        final View view = inflater.inflate(isYours ? R.layout.msgtalkyour : R.layout.msgtalkmy, fastContent, false);
        final TextView msg = view.findViewById(R.id.msg);
        if (msg != null) {
            // Bubbles with isYours false get white text and a background tinted with iconColor.
            // The background must be a LayerDrawable holding a GradientDrawable with id shape_id,
            // or the casts throw.
            if (!isYours) {
                msg.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
                final LayerDrawable ld = (LayerDrawable)msg.getBackground();
                final GradientDrawable background = (GradientDrawable) ld.findDrawableByLayerId(R.id.shape_id);
                background.setColor(activity.iconColor);
            }
            msg.setText(message);
            final TextView tv = view.findViewById(R.id.time);
            if (tv != null) {
                // The time comes from the device clock in 24-hour form, so 9:05 in the evening
                // gives hour 21 and minute 5 for the timeForm format. The label starts invisible
                // but keeps its space.
                final Calendar c = Calendar.getInstance();
                final int minute = c.get(Calendar.MINUTE);
                final int hour = c.get(Calendar.HOUR_OF_DAY);
                tv.setText(String.format(activity.getResources().getString(R.string.timeForm), hour, minute));
                tv.setVisibility(View.INVISIBLE);
                
                // The count is taken before the new bubble is added, so the last child is the
                // previous message.
                final int children = fastContent.getChildCount();
                if (children > 0) {
                    final View lastView = fastContent.getChildAt(children-1);
                    // Every child must carry the Boolean tag set below, or this cast and unboxing
                    // fails.
                    final boolean old = (boolean) lastView.getTag();
                    if (old == isYours) {
                        // Converts 2 dp to pixels and truncates: density 1.5 gives 3.0 and so 3
                        // px, and density 2.0 gives 4 px.
                        final float pxf = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
                        final int px = (int) pxf;
                        final LinearLayout.LayoutParams paramsV = (LinearLayout.LayoutParams)lastView.getLayoutParams();
                        paramsV.setMargins(0, 0, 0, px);
                        lastView.setLayoutParams(paramsV);
                    }
                    if ((isYours) && (old)) {
                        Drawable messageErase = null;
                        // The drawable is looked up by name at run time, and its id is then passed
                        // to getDrawable.
                        final int rId = activity.getResources().getIdentifier("msgbothtalk" , "drawable", activity.getPackageName());
                        messageErase = ContextCompat.getDrawable(activity.context, rId);
                        try {
                            final TextView lastMsg = lastView.findViewById(R.id.msg);
                            // Padding is saved before setBackground and restored afterwards, since
                            // setting a background can replace the padding with the drawable's
                            // own. Any error in this block is swallowed.
                            final int bottom = lastMsg.getPaddingBottom();
                            final int top = lastMsg.getPaddingTop();
                            final int right = lastMsg.getPaddingRight();
                            final int left = lastMsg.getPaddingLeft();
                            lastMsg.setBackground(messageErase);
                            lastMsg.setPadding(left, top, right, bottom);
                        } catch (Throwable ignored) {}
                    }
                    // keep only the most recent messages on screen
                    if (children > 5) {
                        for (int i = 0; i < children - 5; i++) {
                            final View view2 = fastContent.getChildAt(i);
                            final ViewGroup parent = (ViewGroup) view2.getParent();
                            parent.removeView(view2);
                        }
                    }
                }
                // The tag is set before addView, so the next message can read this bubble's
                // sender.
                view.setTag(isYours);
                fastContent.addView(view);
                
                final ScrollView scrollMsg = activity.findViewById(R.id.scrollMsg);
                if (scrollMsg != null) {
                    // The scroll is posted to the view's queue instead of running at once, so it
                    // happens after the new child has been added.
                    scrollMsg.post(() -> iloeCast.scrollToEnd(scrollMsg));
                }
                
                // After 6 s the bubble fades over 5 s to near-zero alpha, then it is passed to
                // removeFromParent.
                view.animate()
                        .alpha(0.002F)
                        .setStartDelay(6000)
                        .setDuration(5000)
                        .withEndAction(() -> iloeCast.removeFromParent(view));
            }
        }
    }
}
