/*
 * Records one LlmCallLogPack per Anthropic chat call, for both the blocking call and the streaming
 * Flux, and keeps a count of active LLM calls. When WeaveConf.llm_enabled is true at entry, a pack
 * is built from the prompt, LlmActiveStat.start runs, and then OriginMethod.call() is invoked. The
 * result or failure from that call fills in latency, tokens and error before
 * LlmCallLogSender.dispatch sends the pack. Each start is paired with an LlmActiveStat.end that
 * uses the same model, provider and operation keys. The thread's TraceContext is shared state: its
 * is_llm_call flag is raised while the call runs, and its httpc_stepId is copied so the log can be
 * linked to an HTTP step.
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

    /**
     * Anthropic URL pattern — 실제 host/port 대신 pattern 만 LlmCallLogPack.url 에 채운다.
     */
    private static final String ANTHROPIC_URL = "api.anthropic.com/v1/messages";

    /**
     * call() 시그니처: ChatResponse call(Prompt prompt)
     */
    public ChatResponse call(Prompt prompt) {
        // The flag is read once into isEnabled, so the setup, result, error and cleanup branches
        // all agree. When it is false, every bookkeeping step is skipped and only the delegated
        // call and the rethrow remain.
        boolean isEnabled = WeaveConf.llm_enabled;

        LlmCallLogPack pack = null;
        long t0 = 0L;
        String modelKey = null, providerKey = null, opKey = null;
        TraceContext ctx = null;

        if (isEnabled) {
            ctx = TraceContextManager.getLocalContext();
            pack = LlmFeatureUtil.buildPack("anthropic", "chat", prompt);
            pack.model = resolveModel();
            pack.url = ANTHROPIC_URL;
            // The three keys are copied out before the call so that the finally block ends the
            // active stat with exactly the keys it was started with.
            modelKey = pack.model;
            providerKey = pack.provider;
            opKey = pack.operationType;
            LlmActiveStat.start(modelKey, providerKey, opKey);
            // t0 is taken after LlmActiveStat.start, so the latency covers only the delegated call
            // and the handling of its response.
            t0 = System.nanoTime();
            pack.startNano = t0;
            // The flag stays raised until the finally block clears it, whether the call returns or
            // throws.
            if (ctx != null) ctx.is_llm_call = true;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Anthropic] call() start model=" + pack.model + " features=" + pack.features
                        + " promptChars=" + pack.inputChars);
            }
        }

        try {
            // The same reference that OriginMethod.call() yields is returned to the caller; the
            // bookkeeping below only reads it.
            ChatResponse result = (ChatResponse) OriginMethod.call();

            if (isEnabled) {
                // HTTP stats ↔ LLM stats 연결용 stepId.
                if (ctx != null && ctx.httpc_stepId != 0L) pack.stepId = ctx.httpc_stepId;
                // Integer division truncates to whole milliseconds, so 1,234,567,890 ns elapsed
                // gives 1234 ms.
                long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
                pack.latency = elapsedMs;
                LlmFeatureUtil.fillFromResponse(pack, result);
                pack.success = true;
                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[Anthropic] call() done model=" + pack.model
                            + " latency=" + elapsedMs + "ms tokens=" + pack.totalTokensCount);
                }
                // The pack is dispatched here only on the success path; failures are dispatched
                // from the catch block.
                LlmCallLogSender.dispatch(pack);
            }
            return result;
        } catch (Throwable t) {
            if (isEnabled) {
                pack.success = false;
                // A throwable without a message is recorded by its class name, e.g. a bare
                // NullPointerException gives java.lang.NullPointerException.
                pack.error = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
                pack.errorType = isApiError(t) ? "api_error" : "program_error";
                pack.latency = (System.nanoTime() - t0) / 1_000_000L;
                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[Anthropic] call() error model=" + pack.model
                            + " errorType=" + pack.errorType + " error=" + pack.error);
                }
                LlmCallLogSender.dispatch(pack);
            }
            // The throwable is rethrown after recording, so callers see the same failure the
            // delegated call produced.
            throw t;
        } finally {
            if (isEnabled) {
                // The finally block runs on both return and throw, so the flag and the active
                // count are released however the call ends.
                if (ctx != null) ctx.is_llm_call = false;
                LlmActiveStat.end(modelKey, providerKey, opKey);
            }
        }
    }

    /**
     * stream() 시그니처: Flux<ChatResponse> stream(Prompt prompt)
     * TTFT 측정: 첫 청크 hasContent 도 감지 시점.
     */
    public Flux<ChatResponse> stream(Prompt prompt) {
        boolean isEnabled = WeaveConf.llm_enabled;

        // The context is captured here, on the calling thread, and closed over by the Flux
        // callbacks. Those callbacks run when the stream emits, not during this method.
        TraceContext ctx = isEnabled ? TraceContextManager.getLocalContext() : null;

        LlmCallLogPack pack = null;
        long t0 = 0L;
        String modelKey = null, providerKey = null, opKey = null;

        if (isEnabled) {
            pack = LlmFeatureUtil.buildPack("anthropic", "chat", prompt);
            pack.model = resolveModel();
            pack.stream = true;
            pack.url = ANTHROPIC_URL;
            modelKey = pack.model;
            providerKey = pack.provider;
            opKey = pack.operationType;
            LlmActiveStat.start(modelKey, providerKey, opKey);
            t0 = System.nanoTime();
            pack.startNano = t0;
            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Anthropic] stream() start model=" + pack.model
                        + " features=" + pack.features);
            }
        }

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

        // Final copies let the lambdas capture the pack, start time and stat keys. The pack is
        // then mutated by the chunk, error and finish callbacks.
        final LlmCallLogPack fp = pack;
        final long fT0 = t0;
        final String fModel = modelKey, fProvider = providerKey, fOp = opKey;
        final TraceContext fCtx = ctx;

        // is_llm_call is raised on subscription rather than at assembly, so it spans the stream's
        // emission and is cleared again in doFinally.
        return inner
                .doOnSubscribe(s -> { if (fCtx != null) fCtx.is_llm_call = true; })
                .doOnNext(cr -> {
                    // Bookkeeping failures are swallowed so they cannot alter the chunks or
                    // signals the subscriber receives.
                    try {
                        // stepId 가 잡혔으면 사용.
                        if (fCtx != null && fCtx.httpc_stepId != 0L && fp.stepId != fCtx.httpc_stepId) {
                            fp.stepId = fCtx.httpc_stepId;
                        }
                        // A ttft of 0 means no content has arrived yet. The first chunk where
                        // hasContent is true fixes it; for example, content arriving 850 ms after
                        // t0 gives a ttft of 850, and later chunks leave it alone.
                        if (fp.ttft == 0L && LlmFeatureUtil.hasContent(cr)) {
                            long elapsedMs = (System.nanoTime() - fT0) / 1_000_000L;
                            fp.ttft = elapsedMs;
                            if (WeaveConf.debug_llm_enabled) {
                                Logger.println("LLM", "[Anthropic] stream() first token model=" + fp.model
                                        + " ttft=" + elapsedMs + "ms");
                            }
                        }
                        // Every chunk is passed to accumulateChunk, including those that arrive
                        // before the first content.
                        LlmFeatureUtil.accumulateChunk(fp, cr);
                    } catch (Throwable ignored) {}
                })
                .doOnError(t -> {
                    // An error signal closes the record here by dispatching the pack and ending
                    // the active stat. doFinally skips ON_ERROR, so neither step happens twice.
                    try {
                        fp.success = false;
                        fp.error = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
                        fp.errorType = isApiError(t) ? "api_error" : "program_error";
                        fp.latency = (System.nanoTime() - fT0) / 1_000_000L;
                        if (WeaveConf.debug_llm_enabled) {
                            Logger.println("LLM", "[Anthropic] stream() error model=" + fp.model
                                    + " errorType=" + fp.errorType + " error=" + fp.error);
                        }
                        LlmCallLogSender.dispatch(fp);
                        LlmActiveStat.end(fModel, fProvider, fOp);
                    } catch (Throwable ignored) {}
                })
                .doFinally(s -> {
                    try {
                        // Flux 종료: complete / error / cancel — 모두 보장.
                        if (fCtx != null) fCtx.is_llm_call = false;
                        // Complete and cancel both reach this branch. A cancelled stream is
                        // therefore recorded with success set to true and the latency measured up
                        // to the cancellation.
                        if (s != SignalType.ON_ERROR) {
                            long elapsedMs = (System.nanoTime() - fT0) / 1_000_000L;
                            fp.latency = elapsedMs;
                            fp.success = true;
                            if (WeaveConf.debug_llm_enabled) {
                                Logger.println("LLM", "[Anthropic] stream() done model=" + fp.model
                                        + " latency=" + elapsedMs + "ms ttft=" + fp.ttft + "ms"
                                        + " tokens=" + fp.totalTokensCount + " signal=" + s);
                            }
                            LlmCallLogSender.dispatch(fp);
                            LlmActiveStat.end(fModel, fProvider, fOp);
                        }
                    } catch (Throwable ignored) {}
                });
    }

    /**
     * Anthropic model 명을 상수로 반환.
     */
    private String resolveModel() {
        // Returns a fixed label, so every Anthropic call is logged and counted under the same
        // model key whatever the prompt contains.
        return "anthropic-model";
    }

    private static boolean isApiError(Throwable t) {
        // Classifies by substring of the class name. For example,
        // org.springframework.web.client.HttpClientErrorException contains HttpClientError and
        // makes the caller record api_error, while IllegalStateException matches nothing and leads
        // to program_error. A null throwable gives false.
        if (t == null) return false;
        String cn = t.getClass().getName();
        return cn.contains("HttpClientError")
                || cn.contains("HttpServerError")
                || cn.contains("RestClient")
                || cn.contains("WebClientResponse")
                || cn.contains("AnthropicException");
    }
}
