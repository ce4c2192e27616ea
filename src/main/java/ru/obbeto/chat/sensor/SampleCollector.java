package ru.obbeto.chat.sensor;

/**
 * Collects one window of magnetic field readings and classifies it: a shake is an axis whose
 * readings spread by more than the classifier threshold (in microtesla) within the window.
 */
public final class SampleCollector {
    public static final class Options {
        public int intervalMs = 100;
        public int windowSize = 20;
        public float classifier = 30f;
    }

    final int intervalMs;
    private final int windowSize;
    private final float classifier;
    private final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
    private final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    private int count;

    public SampleCollector(int intervalMs, int windowSize, float classifier) {
        this.intervalMs = intervalMs;
        this.windowSize = windowSize;
        this.classifier = classifier;
    }

    // Returns true once the window is full.
    final boolean add(float[] values) {
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(min[i], values[i]);
            max[i] = Math.max(max[i], values[i]);
        }
        return ++count >= windowSize;
    }

    final boolean hasShake() {
        for (int i = 0; i < 3; i++) {
            if (max[i] - min[i] > classifier) return true;
        }
        return false;
    }
}
