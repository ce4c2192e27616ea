/*
 * Replaces the main frame's content with the chat screen. It first vibrates and hides the
 * keyboard, then resets the collapsed and first-hint flags and attaches a freshly inflated chat
 * layout. Finally it tints whichever buttons are present with the theme colour and configures the
 * message field, whose edits go to a ChatTextWatcher.
 */
package ru.obbeto.chat;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class ChatLayoutSetup implements Runnable {
    private final iloeApp app;
    ChatLayoutSetup(iloeApp app){
        this.app=app;
    }
    @Override
    public void run(){
        final iloeApp app=this.app;
        app.vibrate();
        app.hideKeyboard();
        FrameLayout tl=app.findViewById(R.id.main);
        tl.removeAllViews();
        app.detailsCollapsed=true;
        app.firstTimeHint=true;
        View vw=app.getLayoutInflater().inflate(R.layout.iloechat,tl,false);
        tl.addView(vw);
        int[] buttons={R.id.sendbtn,R.id.attachBtn,
                R.id.videoMsg,R.id.photoMsg,
                R.id.iloeCallButton,R.id.iloeTalkButton,
                R.id.iloeCastButton,R.id.iloeLockButton,
                R.id.iloeWatchButton};
        ImageView button;
        for(int btnId:buttons){
            // Looked up through the activity, which finds it because vw was attached just above;
            // ids absent from this layout give null and are skipped.
            button=((ImageView)app.findViewById(btnId));
            if(button!=null)
                button.setColorFilter(app.themeColor);
        }
        EditText msg=vw.findViewById(R.id.msgText);
        if(msg!=null){
            msg.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|
                    InputType.TYPE_TEXT_VARIATION_FILTER|
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            msg.addTextChangedListener(new ChatTextWatcher(app));
        }
    }
}
