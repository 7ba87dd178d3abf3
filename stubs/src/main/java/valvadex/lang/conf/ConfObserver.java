package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the agent: the runnables to run when the configuration changes, one per name.
 */
public class ConfObserver {

    private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

    public static synchronized void add(String name, Runnable runnable) {
        observers.put(name, runnable);
    }

    /** Host side: runs every runnable in the order they were first added. */
    public static synchronized void run() {
        for (Runnable r : observers.values()) {
            try {
                r.run();
            } catch (Throwable t) {
                System.out.println("[ConfObserver] " + t);
            }
        }
    }
}
