/*
 * Keeps a process-wide count of in-flight LLM calls for each combination of provider, model and
 * operation type, keyed as "provider|model|operationType". Callers pair start with end around a
 * call. end never leaves a count below zero, and getCount reports zero for a key that was never
 * started.
 */
package valvadex.springai;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LlmActiveStat {
    private static final ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();

    public static void start(String model, String provider, String operationType) {
        getCounter(key(provider, model, operationType)).incrementAndGet();
    }

    public static void end(String model, String provider, String operationType) {
        AtomicInteger counter = counters.get(key(provider, model, operationType));
        // An unmatched end on an existing key is clamped back to 0; an unknown key is ignored.
        if (counter != null && counter.decrementAndGet() < 0) {
            counter.set(0);
        }
    }

    public static int getCount(String model, String provider, String operationType) {
        AtomicInteger counter = counters.get(key(provider, model, operationType));
        return counter == null ? 0 : counter.get();
    }

    /**
     * Returns the live map, so holders see later updates.
     */
    public static Map<String, AtomicInteger> snapshot() {
        return counters;
    }

    private static AtomicInteger getCounter(String key) {
        AtomicInteger counter = counters.get(key);
        if (counter == null) {
            // putIfAbsent followed by a re-read makes concurrent first starts share one counter
            // rather than overwrite each other's.
            counters.putIfAbsent(key, new AtomicInteger(0));
            counter = counters.get(key);
        }
        return counter;
    }

    private static String key(String provider, String model, String operationType) {
        return provider + "|" + model + "|" + operationType;
    }
}
