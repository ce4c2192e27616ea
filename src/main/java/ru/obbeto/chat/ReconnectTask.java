package ru.obbeto.chat;

class ReconnectTask implements ChatHelper.HelperListener {
    final iloeApp app;

    ReconnectTask(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void onDisconnected() {
        this.app.secretKey = null;
        // Clearing the connection and showing closeConnect happen only while a connection is still
        // set.
        if (ChatHelper.getSessionId() != null) {
            ChatHelper.setSessionId(null);
            this.app.showScreen(10, true, true, this.app.resolveText(R.string.closeConnect));
        }
    }

    @Override
    public final void onReconnecting(int state) {
        // Connection state 1 shows reconnect text. State 2 applies the wait state and, for state
        // 1, also reports a lost connection. Other states are ignored.
        int connState = ChatHelper.getChatState();
        if (connState == 1) {
            this.app.runOnUiThread(new ReconnectTextRunnable(this, state));
        } else if (connState == 2) {
            if (state == 1) {
                this.app.runOnUiThread(new ResetStateTask(this.app));
            }
            this.app.runOnUiThread(new RetryCountUpdaterApp(this.app, state));
        }
    }

    @Override
    public void onMessageReceived(String text) {
        this.app.handleMessage(text);
    }

    @Override
    public final void onConnectFailed() {
        // Unlike onDisconnected, a failed connect always shows tryConnect.
        ChatHelper.setSessionId(null);
        this.app.secretKey = null;
        this.app.showScreen(10, true, true, this.app.resolveText(R.string.tryConnect));
    }
}
