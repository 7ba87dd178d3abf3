package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

/**
 * Stand-in for the agent: one outgoing HTTP call step while it runs.
 */
public class HttpcContext {
    public final HttpCallSpec spec;
    public final long startMillis = System.currentTimeMillis();

    public HttpcContext(HttpCallSpec spec) {
        this.spec = spec;
    }
}
