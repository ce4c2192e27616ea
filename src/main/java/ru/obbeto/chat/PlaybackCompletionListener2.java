/*
 * When playback ends, clears the app's wait state and playing references, deletes the played file,
 * and marks its message view as gone with the auBoom text.
 */
package ru.obbeto.chat;

import android.media.MediaPlayer;
import android.view.View;

final class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {
    private final iloeApp app;
    private final String filePath;
    private final View thumbView;
    @Override
    public void onCompletion(MediaPlayer mp){
        app.setWaitState(0);
        app.playingPath=null;
        app.playingView=null;
        ChatHelper.deleteFile(filePath);
        app.markMessageDeleted(thumbView,app.resolveText(R.string.auBoom));
    }
    PlaybackCompletionListener2(iloeApp app, String filePath, View thumbView){
        this.app=app;
        this.filePath=filePath;
        this.thumbView=thumbView;
    }
}
