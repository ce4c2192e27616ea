/*
 * Reacts to ChatHelper connection events for the chat screen. A lost or failed connection drops
 * the secret key and shows screen 10 with a message. Reconnect attempts update the UI through
 * runOnUiThread, and incoming text is passed to handleMessage.
 */
package ru.obbeto.chat;

class ReconnectTask implements ChatHelper.HelperListener {
    final iloeApp app;

    ReconnectTask(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void onDisconnected() {
        this.app.secretKey = null;
        // Screen 10 is shown only while a session id exists, and the id is cleared first, so a
        // repeated disconnect does not show the screen again.
        if (ChatHelper.getSessionId() != null) {
            ChatHelper.setSessionId(null);
            this.app.showScreen(10, true, true, this.app.resolveText(R.string.closeConnect));
        }
    }

    @Override
    public final void onReconnecting(int attempt) {
        // Chat state 1 shows the reconnect text. Chat state 2 resets the wait state on the first
        // attempt and shows the attempt count. Other chat states are ignored.
        int chatState = ChatHelper.getChatState();
        if (chatState == 1) {
            this.app.runOnUiThread(new ReconnectTextRunnable(this, attempt));
        } else if (chatState == 2) {
            if (attempt == 1) {
                this.app.runOnUiThread(new ResetStateTask(this.app));
            }
            this.app.runOnUiThread(new RetryCountUpdaterApp(this.app, attempt));
        }
    }

    @Override
    public void onMessageReceived(String text) {
        this.app.handleMessage(text);
    }

    @Override
    public final void onConnectFailed() {
        // Unlike onDisconnected, a failed connect shows screen 10 every time, with the tryConnect
        // text.
        ChatHelper.setSessionId(null);
        this.app.secretKey = null;
        this.app.showScreen(10, true, true, this.app.resolveText(R.string.tryConnect));
    }
}
