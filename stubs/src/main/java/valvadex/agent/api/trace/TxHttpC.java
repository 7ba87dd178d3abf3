package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;

/**
 * Stand-in for the agent: keeps an outgoing HTTP call step and, at its end, writes it as one line
 * to standard output.
 */
public class TxHttpC {

    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        return new HttpcContext(spec);
    }

    public static void endHttpc(Object httpc, int status, String message, Throwable error) {
        HttpcContext ctx = (HttpcContext) httpc;
        System.out.println("[HttpCall] driver=" + ctx.spec.driver + " url=" + ctx.spec.url
                + " step_id=" + ctx.spec.stepId + " status=" + status
                + " elapsed=" + (System.currentTimeMillis() - ctx.startMillis) + "ms"
                + (message != null ? " message=" + message : "")
                + (error != null ? " error=" + error : ""));
    }
}
