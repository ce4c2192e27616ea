/*
 * Once the third wave's first animation ends, this listener restarts that view with a newly loaded
 * pulse01 animation. The call screen gives that wave a pulse02 run delayed by 4000 ms, so the wave
 * moves on to pulse01 after that delay.
 */
package ru.obbeto.chat;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

final class Wave3PulseListener implements Animation.AnimationListener {
    final iloeTalk talk;
    final ImageView view;

    Wave3PulseListener(iloeTalk t, ImageView iv) {
        talk = t;
        view = iv;
    }

    @Override
    public void onAnimationStart(Animation anim) {}

    @Override
    public void onAnimationEnd(Animation anim) {
        Animation pulse01 = AnimationUtils.loadAnimation(talk.appContext, R.anim.pulse01);
        view.startAnimation(pulse01);
    }

    @Override
    public void onAnimationRepeat(Animation anim) {}
}
