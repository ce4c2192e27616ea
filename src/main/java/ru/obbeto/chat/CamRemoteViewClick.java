/*
 * Handles clicks on the call's video area by toggling the talk panel, whose state is kept in the
 * activity's talkPanelVisible flag.
 */
package ru.obbeto.chat;

import android.view.View;

final class CamRemoteViewClick implements View.OnClickListener {
    private final iloeCam activity;
    
    CamRemoteViewClick(final iloeCam ilc) { this.activity = ilc; }

    @Override
    public final void onClick(View v) {
        // Clicks do nothing until the call is ready, and nothing once it is closing.
        if (!activity.callReady) { return; }
        if (activity.closing) { return; }
        if (activity.talkPanelVisible) {
            activity.talkPanelVisible = false;
            // Hiding the talk panel also hides the quality panel and clears its flag. Showing the
            // talk panel again leaves the quality panel hidden.
            activity.qualityShown = false;
            final View talkPanel = activity.findViewById(R.id.talkPanelLayout);
            if (talkPanel != null) {
                talkPanel.setVisibility(View.GONE);
            }
            final View temp = activity.findViewById(R.id.video_quality);
            if (temp != null) {
                temp.setVisibility(View.GONE);
            }
        } else {
            activity.talkPanelVisible = true;
            final View talkPanel = activity.findViewById(R.id.talkPanelLayout);
            if (talkPanel != null) {
                talkPanel.setVisibility(View.VISIBLE);
            }
        }
    }
}
