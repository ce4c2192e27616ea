package ru.obbeto.chat;

import java.io.File;

final class iloeApp$12 implements FileDownloadTask.DownloadCallback {
    final iloeApp app;
    final String caption;
    final String senderName;

    iloeApp$12(iloeApp app, String caption, String senderName) {
        this.app = app;
        this.caption = caption;
        this.senderName = senderName;
    }

    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void onDownloaded(String tempPath, String fileKey) {
        // Stores the file like iloeApp$11 and deletes the temp copy. Instead of showing the file,
        // it adds a message with the caption and sender name.
        iloeApp app = this.app;
        File mediaFile = app.mediaFileFor(1);
        ChatHelper.writeFile(ChatHelper.getSession(), fileKey, tempPath, mediaFile.getAbsolutePath());
        ChatHelper.deleteFile(tempPath);
        iloeApp.addDownloadedMessage(app, this.caption, mediaFile.getAbsolutePath(), this.senderName);
    }
}
