/*
 * Builds one chat bubble and hands it to iloeApp. It calls maybeShowHint first, then inflates the
 * incoming or own layout against the chat content list and fills in the text. Own bubbles get
 * their fill tinted. The finished view is passed to appendChatMessage.
 */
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
    private final boolean incoming;
    private final String text;

    TextMessageTask(iloeApp app, boolean incoming, String text) {
        this.app = app;
        this.incoming = incoming;
        this.text = text;
    }

    @Override
    public final void run() {
        app.maybeShowHint(incoming);
        LinearLayout content = app.findViewById(R.id.chatcontent);
        // With no content list the message is dropped, but maybeShowHint has already run for it.
        if (content == null)
            return;
        // attachToRoot is false, so the view only takes the list's layout params here and is
        // placed by appendChatMessage below.
        View item = app.getLayoutInflater().inflate(incoming ? R.layout.msgtalkyour : R.layout.msgtalkmy, content, false);
        TextView msg = item.findViewById(R.id.msg);
        msg.setText(text);
        // The own bubble's background must be a LayerDrawable with a GradientDrawable layer under
        // shape_id, or these casts throw.
        if (!incoming) {
            ((GradientDrawable) ((LayerDrawable) msg.getBackground()).findDrawableByLayerId(R.id.shape_id)).setColor(app.themeColor);
        }
        app.appendChatMessage(item, content, incoming, 1);
    }
}
