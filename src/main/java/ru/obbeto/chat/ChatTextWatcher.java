/*
 * Tracks typing in the message field. Each change compares the new length with the length before
 * it and reports typing state 1 when it grows or 2 when it shrinks. The send button shows a
 * microphone while the field is empty and the send icon otherwise.
 */
package ru.obbeto.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

final class ChatTextWatcher implements TextWatcher {
    final iloeApp app;
    boolean sendIconShown;
    ImageView sendButton;
    int lastLength;

    ChatTextWatcher(iloeApp app) {
        this.app = app;
        this.sendIconShown = false;
        this.sendButton = app.findViewById(R.id.sendbtn);
        this.lastLength = 0;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        this.lastLength = sequence.length();
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        int length = sequence.length();
        // Equal lengths, as when one character replaces another, report nothing. A shrink reports
        // 2 only if canSend was already true, so a deletion on the first change after canSend is
        // cleared stays silent; any change then sets canSend.
        if (length > this.lastLength) {
            this.app.updateTypingState(1);
        } else if (length < this.lastLength && this.app.canSend) {
            this.app.updateTypingState(2);
        }
        if (!this.app.canSend) {
            this.app.canSend = true;
        }
        this.lastLength = length;
        // sendIconShown stops the send icon being set again on every keystroke, while an empty
        // field always goes back to the microphone.
        if (sequence.length() == 0) {
            this.sendIconShown = false;
            this.sendButton.setImageResource(R.drawable.ic_mic);
        } else if (!this.sendIconShown) {
            this.sendIconShown = true;
            this.sendButton.setImageResource(R.drawable.ic_send);
        }
    }
}
