package valvadex.agent.api.trace;

/**
 * Stand-in for the agent: what an outgoing HTTP call step records.
 */
public class HttpCallSpec {
    public String driver;
    public String url;
    public long stepId;
}
