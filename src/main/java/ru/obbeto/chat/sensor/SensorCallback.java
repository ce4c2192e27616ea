package ru.obbeto.chat.sensor;

/**
 * Results of a sensor run: onReady once sampling starts, then either onDone with the verdict or
 * onFail when no reading comes.
 */
public interface SensorCallback {
    void onReady();

    void onDone(boolean hasShake);

    void onFail();
}
