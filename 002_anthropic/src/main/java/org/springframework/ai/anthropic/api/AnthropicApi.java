/*
 * Makes each request to the messages endpoint appear as an HTTP call step in the current trace.
 * The blocking path opens the step before the request and closes it with 200 or the thrown error.
 * The streaming path reserves a step id at once but opens the step only when the flux is
 * subscribed, then closes it when the stream terminates. Both paths leave the scheme-less URL and
 * step id on the thread's TraceContext, where the chat model wrapper reads them, and set
 * is_llm_call while the request runs.
 */
package org.springframework.ai.anthropic.api;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class AnthropicApi {

    public static final String DEFAULT_BASE_URL = "https://api.anthropic.com";
    /**
     * This is the path appended to the host by buildUrl. If it is null, buildUrl returns its fixed
     * fallback.
     */
    private String completionsPath;


    public ResponseEntity chatCompletionEntity(ChatCompletionRequest request, HttpHeaders requestHeaders) {
        TraceContext mCtx = TraceContextManager.getLocalContext();
        if (mCtx != null) {
            // The flag is reset in finally, so it is cleared even when the request throws.
            mCtx.is_llm_call = true;
        }

        HttpcContext httpcCtx = null;
        String rawUrl = buildUrl(DEFAULT_BASE_URL, this.completionsPath);
        if (mCtx != null) {
            // open an http call step for the LLM request
            try {
                HttpCallSpec spec = new HttpCallSpec();
                spec.driver = "LLM API";
                spec.url = rawUrl;
                // The id is written to the context so the chat model wrapper can link its pack to
                // this step.
                spec.stepId = TraceContext.getNextCallerStepId();
                mCtx.httpc_stepId = spec.stepId;
                // If opening fails, the empty catch leaves httpcCtx null, so the request still
                // runs and no step is closed later.
                httpcCtx = TxHttpC.startHttpCall(spec);
            } catch (Throwable t) {

            }
            mCtx.llm_api_url = rawUrl;
        }

        try {
            ResponseEntity result = (ResponseEntity) OriginMethod.call();
            if (httpcCtx != null) {
                // Any normal return is recorded as status 200.
                TxHttpC.endHttpc(httpcCtx, 200, null, null);
            }
            return result;
        } catch (Throwable t) {
            if (httpcCtx != null) {
                // On failure the step closes with status 0 and the throwable, and the error is
                // then rethrown.
                TxHttpC.endHttpc(httpcCtx, 0, null, t);
            }
            throw t;
        } finally {
            if (mCtx != null) {
                mCtx.is_llm_call = false;
            }
        }
    }

    public Flux chatCompletionStream(ChatCompletionRequest chatRequest, HttpHeaders additionalHttpHeader) {
        String rawUrl = buildUrl(DEFAULT_BASE_URL, this.completionsPath);
        TraceContext mCtx = TraceContextManager.getLocalContext();
        // With no context, the reserved id stays 0 and the context is not touched.
        long stepId = 0;
        if (mCtx != null) {
            mCtx.llm_api_url = rawUrl;
            stepId = TraceContext.getNextCallerStepId();
            mCtx.httpc_stepId = stepId;
        }

        // The original flux is created eagerly, and only the step opening is deferred.
        Flux flux = (Flux) OriginMethod.call();

        // Wrap to open the LLM http call lazily at subscription time,
        // not at flux creation time.
        final long finalStepId = stepId;
        // defer runs once per subscription, so each subscriber opens its own step, all with the
        // same reserved id. The context is read again here because subscription may happen on
        // another thread.
        return Flux.defer(() -> {
            TraceContext ctx = TraceContextManager.getLocalContext();
            // A one-element array lets both callbacks share and clear the handle. Nulling it in
            // doOnError stops doFinally from closing the step a second time.
            Object[] httpcCtxHolder = new Object[1];

            if (ctx != null) {
                ctx.is_llm_call = true;
                try {
                    HttpCallSpec httpCallSpec = new HttpCallSpec();
                    httpCallSpec.driver = "LLM API";
                    httpCallSpec.url = rawUrl;
                    httpCallSpec.stepId = finalStepId;
                    httpcCtxHolder[0] = TxHttpC.startHttpCall(httpCallSpec);
                } catch (Throwable t) {
                }
            }

            return flux
                    .doOnError(e -> {
                        if (httpcCtxHolder[0] != null) {
                            TxHttpC.endHttpc(httpcCtxHolder[0], 0, null, (Throwable) e);
                            httpcCtxHolder[0] = null;
                        }
                    })
                    .doFinally(signalType -> {
                        if (ctx != null) {
                            ctx.is_llm_call = false;
                        }
                        if (httpcCtxHolder[0] != null) {
                            if (signalType == SignalType.ON_ERROR) return;
                            TxHttpC.endHttpc(httpcCtxHolder[0], 200, null, null);
                        }
                    });
        });
    }

    private static String buildUrl(String baseUrl, String path) {
        if (baseUrl == null || path == null) {
            return "api.anthropic.com/v1/messages";
        }
        String clean = baseUrl;
        int schemeIdx = clean.indexOf("://");
        if (schemeIdx >= 0) {
            clean = clean.substring(schemeIdx + 3);
        }
        return clean + path;
    }
}
