package valvadex.agent.trace;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the agent: the transaction of each thread, and the transactions still alive.
 */
public class TraceContextManager {

    private static final AtomicLong txids = new AtomicLong(System.currentTimeMillis());
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
    private static final ConcurrentHashMap<Long, TraceContext> live = new ConcurrentHashMap<Long, TraceContext>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    /** A live transaction, or null once it has ended. */
    public static TraceContext getContext(long txid) {
        return live.get(txid);
    }

    /** Host side: starts a transaction on this thread. */
    public static TraceContext start() {
        TraceContext ctx = new TraceContext();
        ctx.txid = txids.incrementAndGet();
        live.put(ctx.txid, ctx);
        local.set(ctx);
        return ctx;
    }

    /** Host side: ends this thread's transaction. */
    public static void end() {
        TraceContext ctx = local.get();
        if (ctx != null) {
            ctx.closed = true;
            live.remove(ctx.txid);
            local.remove();
        }
    }
}
