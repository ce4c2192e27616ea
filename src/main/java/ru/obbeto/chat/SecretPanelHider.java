package ru.obbeto.chat;

import android.view.View;

/**
 * Hides the secret panel but keeps its layout space; nothing happens if the view is absent.
 */
final class SecretPanelHider implements Runnable {
    private final iloeApp app;
    SecretPanelHider(iloeApp app){
        this.app=app;
    }
    @Override
    public void run(){
        int secretPanelId=R.id.secretPanel;
        View v0=app.findViewById(secretPanelId);
        if(v0!=null)
            v0.setVisibility(View.INVISIBLE);
    }
}
