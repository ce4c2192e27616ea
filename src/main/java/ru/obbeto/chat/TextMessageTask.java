package ru.obbeto.chat;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adds a text bubble. Own bubbles take the theme colour.
 */
final class TextMessageTask implements Runnable {
    private final iloeApp app;
    private final boolean mine;
    private final String text;

    TextMessageTask(iloeApp app, boolean mine, String text) {
        this.app = app;
        this.mine = mine;
        this.text = text;
    }

    @Override
    public final void run() {
        app.maybeShowHint(mine);
        LinearLayout content = (LinearLayout) app.findViewById(R.id.chatcontent);
        if (content == null)
            return;
        View item = app.getLayoutInflater().inflate(mine ? R.layout.msgtalkyour : R.layout.msgtalkmy, content, false);
        TextView msg = (TextView) item.findViewById(R.id.msg);
        msg.setText(text);
        if (!mine) {
            ((GradientDrawable) ((LayerDrawable) msg.getBackground()).findDrawableByLayerId(R.id.shape_id)).setColor(app.themeColor);
        }
        app.appendChatMessage(item, content, mine, 1);
    }
}
