/*
 * Records each of three OpenAI API calls as an outgoing HTTP step on the current trace context,
 * with driver "LLM API" and a URL made of host and path. The blocking chat and embedding methods
 * first reserve a step id and start the HTTP record. They then delegate to OriginMethod.call() and
 * close the record with status 200 on return, or with status 0 and the thrown error. The streaming
 * method reserves its step id when called, but it starts and ends the record only when the
 * returned Flux is subscribed. In all three methods, is_llm_call on the context is true while the
 * call is in flight and is cleared afterwards.
 */
package org.springframework.ai.openai.api;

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
public class OpenAiApi {

    /**
     * Read only by buildUrl. When this field or the matching path field is null, the URL falls
     * back to the default host and path.
     */
    private String baseUrl;
    private String completionsPath;
    private String embeddingsPath;

    public ResponseEntity chatCompletionEntity(ChatCompletionRequest chatRequest, HttpHeaders additionalHttpHeader){
        TraceContext ctx = TraceContextManager.getLocalContext();
        if(ctx != null){
            // Marks the context for the length of the call; the finally block clears the flag
            // whether the call returns or throws.
            ctx.is_llm_call = true;
        }

        HttpcContext a_httpc = null;
        String llmUrl = buildUrl(baseUrl, completionsPath, "/v1/chat/completions");

        if(ctx != null){
            // A failure while starting the record is swallowed and leaves a_httpc null. The call
            // still runs, and no end is recorded for it.
            try {
                HttpCallSpec httpc = new HttpCallSpec();
                httpc.driver = "LLM API";
                httpc.url = llmUrl;
                httpc.stepId = TraceContext.getNextCallerStepId();
                // The context stores the same step id that the HTTP record carries.
                ctx.httpc_stepId = httpc.stepId;
                a_httpc = TxHttpC.startHttpCall(httpc);
            } catch (Throwable e) {}

            ctx.llm_api_url = llmUrl;
        }
        try{
            // Any normal return is recorded as status 200, whatever status the entity holds.
            ResponseEntity entity = (ResponseEntity) OriginMethod.call();
            if(a_httpc != null) TxHttpC.endHttpc(a_httpc, 200, null, null);

            return entity;
        }catch(Throwable tr){
             // The error is recorded with status 0 and then rethrown unchanged.
             if(a_httpc != null) TxHttpC.endHttpc(a_httpc, 0, null, tr);

             throw tr;
        }finally{
            if(ctx != null){
                ctx.is_llm_call = false;
            }
        }
    }

    public Flux chatCompletionStream(ChatCompletionRequest chatRequest, HttpHeaders additionalHttpHeader){
        String llmUrl = buildUrl(baseUrl, completionsPath, "/v1/chat/completions");
        TraceContext ctx = TraceContextManager.getLocalContext();

        long httpcStepId = 0L;
        if(ctx != null){
            ctx.llm_api_url = llmUrl;
            // The step id is fixed when the stream is created, even if subscription happens later.
            httpcStepId = TraceContext.getNextCallerStepId();
            ctx.httpc_stepId = httpcStepId;
        }

        Flux originFlux = (Flux) OriginMethod.call();

        // stepId reserved here is reused when the deferred subscription starts the http call
        final long finalStepId = httpcStepId;

        // The supplier runs on each subscription, so a Flux subscribed twice starts two HTTP
        // records that share one step id.
        return Flux.defer(() -> {
            TraceContext tctx = TraceContextManager.getLocalContext();
            // A one-element array lets the lambdas below clear the record reference, which a
            // captured local variable cannot do.
            Object[] hctxHolder = new Object[1];

            if(tctx != null){
                tctx.is_llm_call = true;
                try {
                    HttpCallSpec httpc = new HttpCallSpec();
                    httpc.driver = "LLM API";
                    httpc.url = llmUrl;
                    httpc.stepId = finalStepId;
                    hctxHolder[0] = TxHttpC.startHttpCall(httpc);
                } catch (Throwable e) {}
            }


            return originFlux
                    .doOnError(error -> {
                        if(hctxHolder[0] != null){
                            TxHttpC.endHttpc(hctxHolder[0], 0, null, (Throwable) error);
                            // Clearing the holder after ending the record stops doFinally from
                            // ending it a second time.
                            hctxHolder[0] = null;
                        }
                    })
                    .doFinally(signal -> {
                        if(tctx != null){
                            tctx.is_llm_call = false;
                        }

                        if(hctxHolder[0] != null){
                            if(signal == SignalType.ON_ERROR){
                                // error은 doOnError에서 처리
                            }else{
                                // Both completion and cancellation end the record with status 200.
                                TxHttpC.endHttpc(hctxHolder[0], 200, null, null);
                            }
                        }

                    });
        });
    }

    public ResponseEntity embeddings(EmbeddingRequest embeddingRequest){
        TraceContext ctx = TraceContextManager.getLocalContext();
        if(ctx != null){
            ctx.is_llm_call = true;
        }

        HttpcContext a_httpc = null;
        String llmUrl = buildUrl(baseUrl, embeddingsPath, "/v1/embeddings");

        if(ctx != null){
            try {
                HttpCallSpec httpc = new HttpCallSpec();
                httpc.driver = "LLM API";
                httpc.url = llmUrl;
                httpc.stepId = TraceContext.getNextCallerStepId();
                ctx.httpc_stepId = httpc.stepId;
                a_httpc = TxHttpC.startHttpCall(httpc);
            } catch (Throwable e) {}

            ctx.llm_api_url = llmUrl;
        }
        try{
            ResponseEntity entity = (ResponseEntity) OriginMethod.call();
            if(a_httpc != null) TxHttpC.endHttpc(a_httpc, 200, null, null);

            return entity;
        }catch(Throwable tr){
            if(a_httpc != null) TxHttpC.endHttpc(a_httpc, 0, null, tr);

            throw tr;
        }finally{
            if(ctx != null){
                ctx.is_llm_call = false;
            }
        }
    }

    /**
     * Example: a baseUrl with a scheme and host, plus endpoint "/v1/embeddings", gives the host
     * followed by "/v1/embeddings". If either argument is null, the result is "api.openai.com"
     * plus defaultEndpoint.
     */
    private static String buildUrl(String baseUrl, String endpoint, String defaultEndpoint) {
        if (baseUrl == null || endpoint == null) {
            return "api.openai.com" + defaultEndpoint;
        }
        String host = baseUrl;
        if (host.contains("://")) {
            host = host.substring(host.indexOf("://") + 3);
        }
        return host + endpoint;
    }

}
