/*
 * Records one LlmCallLogPack per OpenAI chat call, for both the blocking call and the streaming
 * Flux, and tracks how many such calls are active. With WeaveConf.llm_enabled true at entry, the
 * pack is built from the prompt and LlmActiveStat.start runs. The result or failure from
 * OriginMethod.call() then completes the pack before LlmCallLogSender.dispatch sends it. The
 * thread's TraceContext supplies the request URL, which is consumed by clearing llm_api_url once
 * it has been copied, and the httpc_stepId that links the log to an HTTP step. Streams finish
 * their record from Reactor callbacks rather than inside the method.
 */
package org.springframework.ai.openai;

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
public class OpenAiChatModel {

    public ChatResponse call(Prompt prompt) {
        // The setting is read once so every later branch sees the same value; when it is false,
        // the method only delegates and rethrows.
        boolean isEnabled = WeaveConf.llm_enabled;

        LlmCallLogPack pack = null;
        long t0 = 0L;
        String modelKey = null, providerKey = null, opKey = null;

        if (isEnabled) {
            pack = LlmFeatureUtil.buildPack("openai", "chat", prompt);
            pack.model = resolveModel();
            // The keys are captured before the call so that the finally block ends the active stat
            // with the same keys that started it.
            modelKey = pack.model;
            providerKey = pack.provider;
            opKey = pack.operationType;
            LlmActiveStat.start(modelKey, providerKey, opKey);
            t0 = System.nanoTime();
            pack.startNano = t0;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[OpenAI] call() start model=" + pack.model + " features=" + pack.features + " promptChars=" + pack.inputChars);
            }
        }

        try {
            ChatResponse result = (ChatResponse) OriginMethod.call();

            if (isEnabled) {
                // TraceContext 의 llm_api_url / httpc_stepId 동기화.
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    // llm_api_url is cleared after copying so that a later LLM call on the same
                    // context does not pick up this call's URL. The step id is copied but left in
                    // place.
                    if (ctx.llm_api_url != null) { pack.url = ctx.llm_api_url; ctx.llm_api_url = null; }
                    if (ctx.httpc_stepId != 0L)  pack.stepId = ctx.httpc_stepId;
                }
                // Truncating division: 2,500,000 ns gives a latency of 2 ms.
                long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
                pack.latency = elapsedMs;
                LlmFeatureUtil.fillFromResponse(pack, result);
                pack.success = true;
                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[OpenAI] call() done model=" + pack.model + " latency=" + elapsedMs + "ms tokens=" + pack.totalTokensCount + " promptT=" + pack.inputTokens + " completionT=" + pack.outputTokens);
                }
                LlmCallLogSender.dispatch(pack);
            }
            return result;
        } catch (Throwable t) {
            if (isEnabled) {
                pack.success = false;
                // A throwable with a null message falls back to its class name, so the error field
                // is never left null on this path.
                pack.error = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
                // Only class-name matches in isApiError count as api_error; everything else, such
                // as an IllegalArgumentException, is program_error.
                pack.errorType = isApiError(t) ? "api_error" : "program_error";
                pack.latency = (System.nanoTime() - t0) / 1_000_000L;
                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[OpenAI] call() error model=" + pack.model + " errorType=" + pack.errorType + " error=" + pack.error);
                }
                LlmCallLogSender.dispatch(pack);
            }
            // Rethrown after the failure is recorded, so the caller's error handling is unchanged.
            throw t;
        } finally {
            if (isEnabled) {
                // Ends the active count on every exit when enabled, using the keys captured before
                // the call.
                LlmActiveStat.end(modelKey, providerKey, opKey);
            }
        }
    }

    public Flux<ChatResponse> stream(Prompt prompt) {
        boolean isEnabled = WeaveConf.llm_enabled;

        LlmCallLogPack pack = null;
        long t0 = 0L;
        String modelKey = null, providerKey = null, opKey = null;

        if (isEnabled) {
            pack = LlmFeatureUtil.buildPack("openai", "chat", prompt);
            pack.model = resolveModel();
            // Marks the pack as a stream record; its latency and success are set later, in the
            // callbacks.
            pack.stream = true;
            modelKey = pack.model;
            providerKey = pack.provider;
            opKey = pack.operationType;
            LlmActiveStat.start(modelKey, providerKey, opKey);
            t0 = System.nanoTime();
            pack.startNano = t0;
            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[OpenAI] stream() start model=" + pack.model + " features=" + pack.features);
            }
        }

        // 자식 httpc stepId 가 청크 도착 시 잡혀 있으면 사용.
        TraceContext ctx = isEnabled ? TraceContextManager.getLocalContext() : null;

        // The context read just above is used by the chunk callback. That callback fills in the
        // URL and step id as chunks arrive instead of now.
        Flux<ChatResponse> inner;
        try {
            inner = (Flux<ChatResponse>) OriginMethod.call();
        } catch (Throwable t) {
            // A throw before the stream exists is logged and ends the active stat, as call() does.
            if (isEnabled) {
                pack.success = false;
                pack.error = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
                pack.errorType = isApiError(t) ? "api_error" : "program_error";
                pack.latency = (System.nanoTime() - t0) / 1_000_000L;
                LlmCallLogSender.dispatch(pack);
                LlmActiveStat.end(modelKey, providerKey, opKey);
            }
            throw t;
        }

        // With the feature off, the Flux is returned with no operators attached.
        if (!isEnabled) {
            return inner;
        }

        final LlmCallLogPack fp = pack;
        final long fT0 = t0;
        final String fModel = modelKey, fProvider = providerKey, fOp = opKey;

        // Unlike the Anthropic stream, no is_llm_call flag is touched; only chunk, error and
        // finish callbacks are attached.
        return inner
                .doOnNext(cr -> {
                    // Bookkeeping errors are swallowed so the subscriber receives the chunks as
                    // emitted.
                    try {
                        // The URL is taken only while the pack has none, so the first URL seen
                        // during the stream is kept and cleared from the context. The step id
                        // follows the latest non-zero value and is logged each time it changes.
                        if (ctx != null) {
                            // 청크 도착 시 TraceContext 의 llm_api_url / httpc_stepId 동기화.
                            if ((fp.url == null || fp.url.isEmpty()) && ctx.llm_api_url != null) { fp.url = ctx.llm_api_url; ctx.llm_api_url = null; }
                            if (ctx.httpc_stepId != 0L && fp.stepId != ctx.httpc_stepId) {
                                fp.stepId = ctx.httpc_stepId;
                                if (WeaveConf.debug_llm_enabled) Logger.println("LLM", "[OpenAI] stream() stepId linked=" + fp.stepId);
                            }
                        }
                        // The first chunk with content sets ttft once; for example, content at 420
                        // ms after t0 gives a ttft of 420, and later chunks keep that value.
                        if (fp.ttft == 0L && LlmFeatureUtil.hasContent(cr)) {
                            long elapsedMs = (System.nanoTime() - fT0) / 1_000_000L;
                            fp.ttft = elapsedMs;
                            if (WeaveConf.debug_llm_enabled) {
                                Logger.println("LLM", "[OpenAI] stream() first token model=" + fp.model + " ttft=" + elapsedMs + "ms");
                            }
                        }
                        LlmFeatureUtil.accumulateChunk(fp, cr);
                    } catch (Throwable ignored) {}
                })
                .doOnError(t -> {
                    try {
                        // The error path dispatches and ends the active stat itself; doFinally
                        // skips ON_ERROR so neither step repeats.
                        fp.success = false;
                        fp.error = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
                        fp.errorType = isApiError(t) ? "api_error" : "program_error";
                        fp.latency = (System.nanoTime() - fT0) / 1_000_000L;
                        if (WeaveConf.debug_llm_enabled) {
                            Logger.println("LLM", "[OpenAI] stream() error model=" + fp.model + " errorType=" + fp.errorType + " error=" + fp.error);
                        }
                        LlmCallLogSender.dispatch(fp);
                        LlmActiveStat.end(fModel, fProvider, fOp);
                    } catch (Throwable ignored) {}
                })
                .doFinally(s -> {
                    try {
                        // Completion and cancellation both land here, and both are recorded as
                        // success with the latency up to that point.
                        if (s != SignalType.ON_ERROR) {
                            long elapsedMs = (System.nanoTime() - fT0) / 1_000_000L;
                            fp.latency = elapsedMs;
                            fp.success = true;
                            if (WeaveConf.debug_llm_enabled) {
                                Logger.println("LLM", "[OpenAI] stream() done model=" + fp.model + " latency=" + elapsedMs + "ms ttft=" + fp.ttft + "ms tokens=" + fp.totalTokensCount + " signal=" + s);
                            }
                            LlmCallLogSender.dispatch(fp);
                            LlmActiveStat.end(fModel, fProvider, fOp);
                        }
                    } catch (Throwable ignored) {}
                });
    }

    /**
     * OpenAI model 명을 상수로 반환.
     */
    private String resolveModel() {
        // Returns a fixed label, so all calls share one model key for the active-call stats.
        return "openai-model";
    }

    private static boolean isApiError(Throwable t) {
        // Substring match on the class name; for example, WebClientResponseException contains
        // WebClientResponse and counts as an API error. Null gives false.
        if (t == null) return false;
        String cn = t.getClass().getName();
        return cn.contains("HttpClientError")
                || cn.contains("HttpServerError")
                || cn.contains("RestClient")
                || cn.contains("WebClientResponse");
    }
}
