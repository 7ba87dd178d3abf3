/*
 * Wraps the chat model's blocking and streaming entry points so each LLM request is measured and
 * reported. Each path builds an LlmCallLogPack from the prompt, marks the model active in
 * LlmActiveStat, and runs the real method through OriginMethod.call(). It then fills the pack with
 * latency, tokens and outcome and hands it to LlmCallLogSender.dispatch. The request URL and http
 * step id come from the thread's TraceContext, where the API wrapper in this document leaves them
 * during the request. Each LlmActiveStat.start is matched by an end on success, error, completion
 * or cancel.
 */
package org.springframework.ai.anthropic;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.springai.LlmActiveStat;
import valvadex.springai.LlmCallLogPack;
import valvadex.springai.LlmCallLogSender;
import valvadex.springai.LlmFeatureUtil;
import valvadex.springai.WeaveConf;

@Weaving
public class AnthropicChatModel {

    public ChatResponse call(Prompt prompt) {
        // With the flag off, the original method runs with no pack, stat or logging.
        if (!WeaveConf.llm_enabled) {
            return (ChatResponse) OriginMethod.call();
        }

        LlmCallLogPack pack = LlmFeatureUtil.buildPack("anthropic", "chat", prompt);
        pack.model = resolveModel();

        // The stat keys are copied to locals before the call, so the end() in finally uses the
        // same keys as start() even if the pack is changed meanwhile.
        String activeModel = pack.model;
        String activeProvider = pack.provider;
        String activeOperationType = pack.operationType;
        LlmActiveStat.start(activeModel, activeProvider, activeOperationType);

        // Latency is whole milliseconds of nanoTime difference, e.g. 1_534_000_000 ns elapsed /
        // 1_000_000 = 1534 ms.
        long startNano = System.nanoTime();
        pack.startNano = startNano;

        if (WeaveConf.debug_llm_enabled) {
            Logger.println("LLM", "[Anthropic] call() start model=" + pack.model + " features=" + pack.features + " promptChars=" + pack.inputChars);
        }

        try {
            ChatResponse resp = (ChatResponse) OriginMethod.call();

            // While the original call ran, the API wrapper on this thread may have stored the URL
            // and step id on the context. The URL is cleared after copying, so a later call on the
            // same thread cannot pick up a stale value.
            TraceContext mCtx = TraceContextManager.getLocalContext();
            if (mCtx != null) {
                if (mCtx.llm_api_url != null) {
                    pack.url = mCtx.llm_api_url;
                    mCtx.llm_api_url = null;
                }
                // A step id of 0 means no http step was opened, so the pack keeps its own value.
                if (mCtx.httpc_stepId != 0) {
                    pack.stepId = mCtx.httpc_stepId;
                }
            }

            pack.latency = (System.nanoTime() - startNano) / 1_000_000;
            LlmFeatureUtil.fillFromResponse(pack, resp);
            pack.success = true;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Anthropic] call() done model=" + pack.model + " latency=" + pack.latency
                        + "ms tokens=" + pack.totalTokensCount
                        + " cacheCreate=" + pack.extraTokens + " cacheRead=" + pack.cachedTokens);
            }

            LlmCallLogSender.dispatch(pack);
            return resp;
        } catch (Throwable t) {
            pack.success = false;
            // A null message falls back to the class name, e.g. "java.lang.IllegalStateException".
            pack.error = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            pack.errorType = isApiError(t) ? "api_error" : "program_error";
            pack.latency = (System.nanoTime() - startNano) / 1_000_000;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Anthropic] call() error model=" + pack.model + " errorType=" + pack.errorType + " error=" + pack.error);
            }

            LlmCallLogSender.dispatch(pack);
            throw t;
        } finally {
            // Runs on both the return and the rethrow paths, so the active count drops exactly
            // once per call.
            LlmActiveStat.end(activeModel, activeProvider, activeOperationType);
        }
    }

    public Flux<ChatResponse> stream(Prompt prompt) {
        if (!WeaveConf.llm_enabled) {
            return (Flux<ChatResponse>) OriginMethod.call();
        }

        LlmCallLogPack pack = LlmFeatureUtil.buildPack("anthropic", "chat", prompt);
        pack.model = resolveModel();
        pack.stream = true;

        String activeModel = pack.model;
        String activeProvider = pack.provider;
        String activeOperationType = pack.operationType;
        LlmActiveStat.start(activeModel, activeProvider, activeOperationType);

        long startNano = System.nanoTime();
        pack.startNano = startNano;

        if (WeaveConf.debug_llm_enabled) {
            Logger.println("LLM", "[Anthropic] stream() start model=" + pack.model + " features=" + pack.features);
        }

        // The context is captured on the calling thread, so the chunk callbacks use this same
        // context whichever thread delivers them.
        TraceContext mCtx = TraceContextManager.getLocalContext();

        Flux<ChatResponse> flux;
        try {
            flux = (Flux<ChatResponse>) OriginMethod.call();
        } catch (Throwable t) {
            // A throw before the stream exists is logged and ends the active stat, as call() does.
            pack.success = false;
            pack.error = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            pack.errorType = isApiError(t) ? "api_error" : "program_error";
            pack.latency = (System.nanoTime() - startNano) / 1_000_000;
            LlmCallLogSender.dispatch(pack);
            LlmActiveStat.end(activeModel, activeProvider, activeOperationType);
            throw t;
        }

        // The pack is dispatched from doOnError on failure, or from doFinally on completion or
        // cancel. It is never dispatched from both.
        return flux
                .doOnNext(resp -> {
                    // Every callback body sits in a try with an empty catch, so a bookkeeping
                    // failure never reaches the stream's subscriber.
                    try {
                        if (mCtx != null) {
                            // The URL is taken only while the pack has none, and it is cleared
                            // from the context once taken.
                            if ((pack.url == null || pack.url.isEmpty()) && mCtx.llm_api_url != null) {
                                pack.url = mCtx.llm_api_url;
                                mCtx.llm_api_url = null;
                            }
                            // The http step id may change after subscription; relink it on each chunk.
                            if (mCtx.httpc_stepId != 0 && pack.stepId != mCtx.httpc_stepId) {
                                pack.stepId = mCtx.httpc_stepId;
                                if (WeaveConf.debug_llm_enabled) {
                                    Logger.println("LLM", "[Anthropic] stream() stepId linked=" + pack.stepId);
                                }
                            }
                        }
                        // A ttft of 0 means it is not yet set. The first chunk with content fixes
                        // it, e.g. content at 320 ms sets ttft=320, and later chunks leave it
                        // alone.
                        if (pack.ttft == 0 && LlmFeatureUtil.hasContent(resp)) {
                            pack.ttft = (System.nanoTime() - startNano) / 1_000_000;
                            if (WeaveConf.debug_llm_enabled) {
                                Logger.println("LLM", "[Anthropic] stream() first token model=" + pack.model + " ttft=" + pack.ttft + "ms");
                            }
                        }
                        LlmFeatureUtil.accumulateChunk(pack, resp);
                    } catch (Throwable ignore) {}
                })
                .doOnError(t -> {
                    try {
                        pack.success = false;
                        pack.error = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
                        pack.errorType = isApiError(t) ? "api_error" : "program_error";
                        pack.latency = (System.nanoTime() - startNano) / 1_000_000;

                        if (WeaveConf.debug_llm_enabled) {
                            Logger.println("LLM", "[Anthropic] stream() error model=" + pack.model + " errorType=" + pack.errorType + " error=" + pack.error);
                        }

                        LlmCallLogSender.dispatch(pack);
                        LlmActiveStat.end(activeModel, activeProvider, activeOperationType);
                    } catch (Throwable ignore) {}
                })
                .doFinally(signalType -> {
                    try {
                        // doFinally also fires after an error, which doOnError has already
                        // dispatched and ended. Skipping ON_ERROR keeps it to one dispatch, and a
                        // cancel is counted as success.
                        if (signalType != SignalType.ON_ERROR) {
                            pack.latency = (System.nanoTime() - startNano) / 1_000_000;
                            pack.success = true;

                            if (WeaveConf.debug_llm_enabled) {
                                Logger.println("LLM", "[Anthropic] stream() done model=" + pack.model + " latency=" + pack.latency
                                        + "ms ttft=" + pack.ttft
                                        + "ms tokens=" + pack.totalTokensCount
                                        + " cacheCreate=" + pack.extraTokens + " cacheRead=" + pack.cachedTokens
                                        + " signal=" + signalType);
                            }

                            LlmCallLogSender.dispatch(pack);
                            LlmActiveStat.end(activeModel, activeProvider, activeOperationType);
                        }
                    } catch (Throwable ignore) {}
                });
    }

    private String resolveModel() {
        return "anthropic-model";
    }

    /**
     * The error is classified only by substrings of the class name. For example, a class name
     * containing "HttpServerError" gives api_error, while a null or any other throwable gives
     * program_error.
     */
    private static boolean isApiError(Throwable t) {
        if (t == null) return false;
        String cls = t.getClass().getName();
        return cls.contains("HttpClientError") || cls.contains("HttpServerError")
                || cls.contains("RestClient") || cls.contains("WebClientResponse")
                || cls.contains("AnthropicApi");
    }
}
