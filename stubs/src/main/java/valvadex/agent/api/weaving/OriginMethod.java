package valvadex.agent.api.weaving;

import java.util.concurrent.Callable;

/**
 * Stand-in for the agent: inside a woven method, call() runs the original method body. Here the
 * host sets that body for the current thread before it calls the woven method.
 */
public class OriginMethod {

    private static final ThreadLocal<Callable<?>> body = new ThreadLocal<Callable<?>>();

    /** Host side: the original body that the next woven method on this thread runs. */
    public static void set(Callable<?> original) {
        body.set(original);
    }

    /** Runs the original body and returns its result; what it throws is rethrown unchanged. */
    public static Object call() {
        Callable<?> original = body.get();
        if (original == null) {
            throw new IllegalStateException("no original body set for this thread");
        }
        try {
            return original.call();
        } catch (Exception e) {
            throw OriginMethod.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
