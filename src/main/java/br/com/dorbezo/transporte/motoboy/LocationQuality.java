/*
 * Filters and ranks location fixes by age and accuracy, with times on the elapsed-realtime
 * nanosecond clock.
 */
package br.com.dorbezo.transporte.motoboy;

import java.util.concurrent.TimeUnit;

final class LocationQuality {
    private static final float MAX_ACCURACY_METERS = 150f;
    private static final long MAX_AGE_NANOS = TimeUnit.SECONDS.toNanos(60);
    private static final long AGE_PREFERENCE_THRESHOLD = TimeUnit.SECONDS.toNanos(7);

    private LocationQuality() {
    }

    static boolean valid(long nowElapsedNanos, long candidateElapsedNanos,
                         float accuracyMeters) {
        // Accepts a fix only if its time is positive, not in the future, under 60 seconds old, and
        // its accuracy is finite and between 0 and 150 meters.
        return candidateElapsedNanos > 0
                && candidateElapsedNanos <= nowElapsedNanos
                && nowElapsedNanos - candidateElapsedNanos < MAX_AGE_NANOS
                && Float.isFinite(accuracyMeters)
                && accuracyMeters >= 0
                && accuracyMeters <= MAX_ACCURACY_METERS;
    }

    static boolean prefer(long candidateElapsedNanos,
                          float candidateAccuracyMeters,
                          long bestElapsedNanos,
                          float bestAccuracyMeters) {
        // An older candidate never wins; otherwise it wins by better accuracy, by equal accuracy
        // with a newer time, or by being at least 7 seconds newer whatever its accuracy, e.g. 8 s
        // newer at 100 m beats 20 m.
        if (candidateElapsedNanos < bestElapsedNanos) return false;
        return candidateAccuracyMeters < bestAccuracyMeters
                || (candidateElapsedNanos > bestElapsedNanos
                && candidateAccuracyMeters == bestAccuracyMeters)
                || candidateElapsedNanos - bestElapsedNanos >= AGE_PREFERENCE_THRESHOLD;
    }
}
