package valvadex.util;

/**
 * Stand-in for the agent: a stable hash of a text, the same in every run.
 */
public class HashUtil {
    public static int hash(String text) {
        return text == null ? 0 : text.hashCode();
    }
}
