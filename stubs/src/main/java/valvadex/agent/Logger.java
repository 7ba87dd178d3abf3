package valvadex.agent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent's logger: each line goes to standard output with its id.
 */
public class Logger {

    private static final ConcurrentHashMap<String, Long> lastPrinted = new ConcurrentHashMap<String, Long>();

    public static void println(String id, String message) {
        System.out.println("[" + id + "] " + message);
    }

    /** Prints at most one line per id and message every intervalSeconds. */
    public static void println(String id, int intervalSeconds, String message) {
        long now = System.currentTimeMillis();
        Long last = lastPrinted.get(id + message);
        if (last == null || now - last >= intervalSeconds * 1000L) {
            lastPrinted.put(id + message, now);
            println(id, message);
        }
    }
}
