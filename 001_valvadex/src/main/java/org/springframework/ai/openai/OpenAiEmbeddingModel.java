/*
 * Records one LlmCallLogPack per OpenAI embedding request and keeps the active-call count for
 * embedding operations. When WeaveConf.llm_enabled is true at entry, the pack is built directly
 * with provider openai and operation embedding. It is then bound to the trace through LlmTxTracker
 * and filled from the input texts before LlmActiveStat.start. After OriginMethod.call() returns,
 * the URL and step id come from the TraceContext, and the model, token counts and vector size come
 * from the response, before the pack is dispatched. Failures are classified and dispatched from
 * the catch block, and LlmActiveStat.end follows in finally whenever the feature is enabled.
 */
package org.springframework.ai.openai;

import java.util.List;

import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.embedding.Embedding;
import org.springframework.ai.embedding.EmbeddingRequest;
import org.springframework.ai.embedding.EmbeddingResponse;
import org.springframework.ai.embedding.EmbeddingResponseMetadata;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.springai.LlmActiveStat;
import valvadex.springai.LlmCallLogPack;
import valvadex.springai.LlmCallLogSender;
import valvadex.springai.LlmTxTracker;
import valvadex.springai.WeaveConf;

@Weaving
public class OpenAiEmbeddingModel {

    public EmbeddingResponse call(EmbeddingRequest request) {
        boolean isEnabled = WeaveConf.llm_enabled;

        LlmCallLogPack pack = null;
        long t0 = 0L;
        String modelKey = null, providerKey = null, opKey = null;

        if (isEnabled) {
            pack = new LlmCallLogPack();
            pack.provider = "openai";
            pack.operationType = "embedding";
            pack.model = resolveModel();

            // bind TraceContext
            LlmTxTracker.bindTraceContext(pack);

            // embedding count + input — 사용자 예외 시스템 격리.
            try {
                // Texts are joined with newlines, so ["a", "bc"] gives inputMessage "a\nbc",
                // inputChars 4 and embeddingCount 2. A null or empty list leaves these fields at
                // their defaults, and any throw while reading the request is swallowed so it
                // cannot stop the embedding call.
                List<String> instructions = request.getInstructions();
                if (instructions != null && !instructions.isEmpty()) {
                    pack.embeddingCount = instructions.size();
                    // input message(prompt 와 동형)
                    StringBuilder sb = new StringBuilder();
                    for (String s : instructions) {
                        // The separator is added only between items, so a single text is stored as
                        // is.
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(s);
                    }
                    pack.inputMessage = sb.toString();
                    pack.inputChars = pack.inputMessage.length();
                }
            } catch (Throwable ignored) {}

            // The keys are captured now because pack.model may later be replaced by the response's
            // model name, while the end call must use the same keys as the start.
            modelKey = pack.model;
            providerKey = pack.provider;
            opKey = pack.operationType;
            LlmActiveStat.start(modelKey, providerKey, opKey);
            t0 = System.nanoTime();
            pack.startNano = t0;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[OpenAI] embedding call() start model=" + pack.model
                        + " inputs=" + pack.embeddingCount + " inputChars=" + pack.inputChars);
            }
        }

        try {
            EmbeddingResponse result = (EmbeddingResponse) OriginMethod.call();

            if (isEnabled) {
                // TraceContext 의 llm_api_url / httpc_stepId 동기화.
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    if (ctx.llm_api_url != null) { pack.url = ctx.llm_api_url; ctx.llm_api_url = null; }
                    if (ctx.httpc_stepId != 0L)  pack.stepId = ctx.httpc_stepId;
                }
                // Latency is fixed before the metadata is parsed, so extraction time is not
                // counted.
                long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
                pack.latency = elapsedMs;

                // EmbeddingResponse 에서 model + tokens + dimensions 추출.
                try {
                    if (result != null) {
                        EmbeddingResponseMetadata md = result.getMetadata();
                        if (md != null) {
                            String rspModel = md.getModel();
                            // The response's model name replaces the fixed label only when it is
                            // non-empty and does not start with "/". A null value, an empty string
                            // or a path-like name keeps the label from resolveModel.
                            if (rspModel != null && rspModel.length() > 0 && !rspModel.startsWith("/")) {
                                pack.model = rspModel;
                            }
                            Usage u = md.getUsage();
                            if (u != null) {
                                // Missing token counts become 0 through toLong rather than leaving
                                // the fields unset.
                                pack.inputTokens = toLong(u.getPromptTokens());
                                pack.outputTokens = toLong(u.getCompletionTokens());
                                pack.totalTokensCount = toLong(u.getTotalTokens());
                            }
                        }
                        // dimensions — embedding vector length.
                        try {
                            // Only the first result is inspected: a vector of 3 floats records
                            // dimensions 3, and an empty result list leaves dimensions unset.
                            if (result.getResults() != null && !result.getResults().isEmpty()) {
                                Embedding e = result.getResults().get(0);
                                float[] vec = e.getOutput();
                                if (vec != null) pack.dimensions = vec.length;
                            }
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable t) {
                    // Extraction failures are only logged in debug mode; the pack is still marked
                    // as a success and dispatched below.
                    if (WeaveConf.debug_llm_enabled) {
                        Logger.println("LLM", "[OpenAI] embedding meta extraction error: " + t);
                    }
                }

                pack.success = true;
                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[OpenAI] embedding call() done model=" + pack.model
                            + " latency=" + elapsedMs + "ms tokens=" + pack.totalTokensCount
                            + " inputT=" + pack.inputTokens + " embedCount=" + pack.embeddingCount
                            + " dimensions=" + pack.dimensions);
                }
                LlmCallLogSender.dispatch(pack);
            }
            return result;
        } catch (Throwable t) {
            if (isEnabled) {
                pack.success = false;
                pack.error = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
                // Classified by class-name match in isApiError; any other throwable counts as
                // program_error.
                pack.errorType = isApiError(t) ? "api_error" : "program_error";
                pack.latency = (System.nanoTime() - t0) / 1_000_000L;
                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[OpenAI] embedding call() error model=" + pack.model
                            + " errorType=" + pack.errorType + " error=" + pack.error);
                }
                LlmCallLogSender.dispatch(pack);
            }
            // Rethrown after recording, so the caller sees the failure from the delegated call.
            throw t;
        } finally {
            if (isEnabled) {
                // 동기 호출이므로 종료 시 active 카운트 감소.
                LlmActiveStat.end(modelKey, providerKey, opKey);
            }
        }
    }

    /**
     * Embedding model 명 상수.
     */
    private String resolveModel() {
        return "text-embedding-ada-002";
    }

    private static long toLong(Integer i) {
        // Null counts become 0L; other values widen, so 42 becomes 42L.
        return i == null ? 0L : i.intValue();
    }

    private static boolean isApiError(Throwable t) {
        // Substring match on the class name; for example, HttpServerErrorException contains
        // HttpServerError and counts as an API error. Null gives false.
        if (t == null) return false;
        String cn = t.getClass().getName();
        return cn.contains("HttpClientError")
                || cn.contains("HttpServerError")
                || cn.contains("RestClient")
                || cn.contains("WebClientResponse");
    }
}
