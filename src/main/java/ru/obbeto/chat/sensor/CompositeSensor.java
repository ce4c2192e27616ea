package ru.obbeto.chat.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Feeds the magnetometer into a SampleCollector and reports on the main thread: ready at the first
 * reading. Without a magnetometer, or without a first reading within a second, it fails.
 */
public final class CompositeSensor implements SensorEventListener, Runnable {
    private final SampleCollector collector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SensorManager manager;
    private SensorCallback callback;
    private boolean gotReading;

    public CompositeSensor(SampleCollector collector) {
        this.collector = collector;
    }

    public void start(Context context, SensorCallback callback) {
        this.callback = callback;
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor == null || !manager.registerListener(this, sensor, collector.intervalMs * 1000)) {
            callback.onFail();
            return;
        }
        handler.postDelayed(this, 1000);
    }

    // No reading came in time.
    @Override
    public void run() {
        if (gotReading) return;
        manager.unregisterListener(this);
        callback.onFail();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first reading shows that sampling has started.
        if (!gotReading) {
            gotReading = true;
            callback.onReady();
        }
        if (collector.add(event.values)) {
            manager.unregisterListener(this);
            handler.removeCallbacks(this);
            callback.onDone(collector.hasShake());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
