/*
 * Makes the secret panel visible again, if the current layout contains it.
 */
package ru.obbeto.chat;

import android.view.View;

final class SecretPanelShower implements Runnable {
    private final iloeApp app;
    SecretPanelShower(iloeApp app){
        this.app=app;
    }
    @Override
    public void run(){
        View v0=app.findViewById(R.id.secretPanel);
        if(v0!=null)
            v0.setVisibility(View.VISIBLE);
    }
}
