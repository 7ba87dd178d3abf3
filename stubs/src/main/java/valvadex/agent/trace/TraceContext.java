package valvadex.agent.trace;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.lang.value.Value;

/**
 * Stand-in for the agent: the state of one traced transaction.
 */
public class TraceContext {

    private static final AtomicLong stepIds = new AtomicLong();

    public long txid;
    public volatile boolean closed;
    public volatile boolean is_llm_call;
    public volatile String llm_api_url;
    public volatile long httpc_stepId;

    private final ConcurrentHashMap<String, Value> extraFields = new ConcurrentHashMap<String, Value>();

    public static long getNextCallerStepId() {
        return stepIds.incrementAndGet();
    }

    public Value getExtraField(String key) {
        return extraFields.get(key);
    }

    public void setExtraField(String key, Value value) {
        extraFields.put(key, value);
    }
}
