/*
 * Inflates an audio message row, draws one bar per character of the wave string and appends the
 * row to the chat content. The wave container carries an AudioTag with the recording path, tint,
 * origin and URL. A message from the peer ends there. For a local recording the bubble is made
 * unclickable, the recording is encrypted into a media file under a fresh file id, and an upload
 * is started. Its AudioUploadCallback removes the encrypted copy and makes the bubble clickable
 * again once the upload completes.
 */
package ru.obbeto.chat;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

/**
 * Adds an audio bubble with its wave, one bar per digit of the encoded wave. A local recording is
 * encrypted and uploaded, and its bubble becomes playable once the upload completes.
 */
final class AudioMessageTask implements Runnable {
    private final iloeApp app;
    private final boolean remote;
    private final String wave;
    private final int seconds;
    private final String path;
    private final String url;

    AudioMessageTask(iloeApp app, boolean remote, String wave, int seconds, String path, String url) {
        this.app = app;
        this.remote = remote;
        this.wave = wave;
        this.seconds = seconds;
        this.path = path;
        this.url = url;
    }

    @Override
    public final void run() {
        app.maybeShowHint(remote);
        LinearLayout content = app.findViewById(R.id.chatcontent);
        // With no chat content on screen, nothing is added and no upload starts.
        if (content == null)
            return;
        View item = app.getLayoutInflater().inflate(remote ? R.layout.msgaudioyour : R.layout.msgaudiomy, content, false);
        TextView leng = item.findViewById(R.id.leng);
        leng.setTag(seconds);
        // Seconds are zero-padded below ten, so 7 shows as 00:07 and 42 as 00:42.
        leng.setText("00:" + (seconds < 10 ? "0" + seconds : seconds));
        LinearLayout audioT = item.findViewById(R.id.audioT);
        // Bars take the length label's text colour, so they match whichever of the two layouts was
        // inflated.
        int tint = leng.getCurrentTextColor();
        if (!remote) {
            ((GradientDrawable) ((LayerDrawable) audioT.getBackground()).findDrawableByLayerId(R.id.shape_id)).setColor(app.themeColor);
            item.findViewById(R.id.blink).setBackgroundColor(app.themeColor);
        }
        LinearLayout bars = item.findViewById(R.id.wave);
        float dp = app.getResources().getDisplayMetrics().density;
        for (int i = 0; i < wave.length(); i++) {
            View bar = new View(app);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (3 * dp),
                    (int) ((Character.digit(wave.charAt(i), 10) + 1) * 2 * dp));
            params.setMargins((int) dp, 0, (int) dp, 0);
            bar.setLayoutParams(params);
            bar.setBackgroundColor(tint);
            bars.addView(bar);
        }
        bars.setTag(app.new AudioTag(path, tint, remote, url));
        // The same kind 4 is passed to mediaFileFor below.
        app.appendChatMessage(item, content, remote, 4);
        if (remote)
            return;

        // The bubble holding the wave is the one playAudio is bound to.
        LinearLayout playView = (LinearLayout) audioT.getParent();
        // Stays unclickable until AudioUploadCallback.onComplete, so an unfinished upload cannot
        // be played.
        playView.setClickable(false);
        // 32 hex characters. encryptFile uses it as the file's IV, and it is also sent as "v" with
        // the upload.
        String fileId = ChatHelper.newId();
        File encrypted = app.mediaFileFor(4);
        // Runs synchronously before the upload, writing a separate file and leaving the recording
        // at path unchanged.
        ChatHelper.encryptFile(ChatHelper.getSessionKey(), fileId, path, encrypted.getAbsolutePath());
        HashMap<String, String> params = new HashMap<>();
        params.put("i", ChatHelper.getUserId());
        params.put("x", ChatHelper.getToken());
        params.put("t", "3");
        params.put("v", fileId);
        params.put("p", wave);
        params.put("d", String.valueOf(seconds));
        HashMap<String, String> files = new HashMap<>();
        files.put("f", encrypted.getAbsolutePath());
        // The upload address is assembled from three configured values.
        String upload = String.format(ChatHelper.getValue(4), ChatHelper.getValue(5), ChatHelper.getValue(13));
        // Replaces any earlier transfer held in app.transferTask.
        app.transferTask = new TransferListener(upload, params, files,
                new AudioUploadCallback(app, encrypted.getAbsolutePath(), playView, path));
        app.transferTask.execute();
    }
}
