package ru.obbeto.chat;

import java.io.File;

final class iloeApp$11 implements FileDownloadTask.DownloadCallback {
    final iloeApp app;

    iloeApp$11(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void onDownloaded(String tempPath, String fileKey) {
        // Writes the downloaded temp file into media file 1 using its file key. Then it deletes
        // the temp copy and shows the stored file.
        iloeApp app = this.app;
        File mediaFile = app.mediaFileFor(1);
        ChatHelper.writeFile(ChatHelper.getSession(), fileKey, tempPath, mediaFile.getAbsolutePath());
        ChatHelper.deleteFile(tempPath);
        iloeApp.showDownloadedFile(app, mediaFile.getAbsolutePath());
    }
}
