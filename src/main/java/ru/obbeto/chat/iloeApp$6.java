package ru.obbeto.chat;

final class iloeApp$6 implements ChatHelper.HelperListener {
    final iloeApp app;

    iloeApp$6(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void onDisconnected() {
        iloeApp.resetConnection(this.app);
        // Clearing the connection and showing closeConnect happen only while a connection is still
        // set.
        if (ChatHelper.getConnection() != null) {
            ChatHelper.setConnection(null);
            iloeApp.showConnectStatus(this.app, this.app.resolveText(R.string.closeConnect));
        }
    }

    @Override
    public final void onStateChanged(int state) {
        // Connection state 1 shows reconnect text. State 2 applies the wait state and, for state
        // 1, also reports a lost connection. Other states are ignored.
        int connState = ChatHelper.getConnectionState();
        if (connState == 1) {
            this.app.runOnUiThread(new ReconnectTextRunnable(this, state));
        } else if (connState == 2) {
            if (state == 1) {
                iloeApp.onConnectionLost(this.app);
            }
            iloeApp.applyWaitState(this.app, state);
        }
    }

    @Override
    public final void onMessage(String text) {
        iloeApp.showRemoteText(this.app, text);
    }

    @Override
    public final void onConnectFailed() {
        // Unlike onDisconnected, a failed connect always shows tryConnect.
        ChatHelper.setConnection(null);
        iloeApp.resetConnection(this.app);
        iloeApp.showConnectStatus(this.app, this.app.resolveText(R.string.tryConnect));
    }
}
