/*
 * Makes the secret panel invisible while keeping its layout space, if the current layout has it.
 */
package ru.obbeto.chat;

import android.view.View;

final class SecretPanelHider implements Runnable {
    private final iloeApp app;
    SecretPanelHider(iloeApp app){
        this.app=app;
    }
    @Override
    public void run(){
        View v0=app.findViewById(R.id.secretPanel);
        if(v0!=null)
            v0.setVisibility(View.INVISIBLE);
    }
}
