/*
 * Moves finished LLM call records off the caller's thread through a bounded queue that one daemon
 * thread drains. The worker prices each record, updates the counter accumulator and the
 * per-transaction tracker, and then, only if LLM logging is enabled, emits log-sink packs. A
 * record yields one step-status pack, one pack per non-empty text field, and one pack per tool
 * call. A text field is split into chunks that respect UTF-8 character boundaries when it exceeds
 * the configured byte limit. sendTxStatus is a separate entry point that sends per-transaction
 * summaries.
 */
package valvadex.springai;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.value.MapValue;
import valvadex.springai.counter.LlmCounterAccumulator;

/**
 * LLM 호출 로그를 비동기로 전송.
 *
 * 로그 분리 전략:
 * - llm_step_status: 토큰/비용 등 숫자 필드 (logsink로 전송)
 * - system_message: system 프롬프트 원문 (별도 로그로 분리)
 * - input_message: 사용자 입력 원문 (별도 로그로 분리)
 * - output_message: LLM 응답 원문 (별도 로그로 분리)
 * - tool: LLM이 결정한 함수 호출 정보 (function, arguments, prompt)
 *
 * logsink 태그:
 * - @txid, @step_id, index: 추적 식별
 * - llm_log_type: 로그 종류 구분 (llm_step_status, system_message, input_message, output_message, tool, tool_result)
 * - provider, model, operation_type: 호출 정보
 * - is-llm: "1" 고정
 */
public class LlmCallLogSender {

    private static final int QUEUE_SIZE = 4096;
    private static final String CATEGORY = "#LlmCallLog";
    /**
     * The capacity bound keeps memory fixed when the worker falls behind.
     */
    private static final LinkedBlockingQueue<LlmCallLogPack> queue = new LinkedBlockingQueue<LlmCallLogPack>(QUEUE_SIZE);

    static {
        // The worker starts once, when the class initializes, so the first call to any static
        // method brings it up.
        Thread t = new Thread("valvadex-llm-log-sender") {
            public void run() {
                while (true) {
                    try {
                        LlmCallLogPack pack = queue.take();
                        process(pack);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and leaves the loop, which ends the worker
                        // for good.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        // Any other Throwable is logged, and the loop moves on to the next record.
                        Logger.println("LlmCallLogSender", t.toString());
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public static void dispatch(LlmCallLogPack pack) {
        if (pack == null) return;
        if (WeaveConf.debug_llm_enabled) {
            Logger.println("LLM", "[Sender] dispatch provider=" + pack.provider + " model=" + pack.model
                    + " success=" + pack.success + " queueSize=" + queue.size());
        }
        // offer returns false at once when the queue is full, so the caller pays one log line
        // rather than a wait.
        if (!queue.offer(pack)) {
            Logger.println("LlmCallLogSender", 60, "queue full, drop llm log");
        }
    }

    private static void process(LlmCallLogPack pack) {
        // Runs first, so the accumulator, the tracker and the packs below all read the pack after
        // calculateCost has run on it.
        LlmPricingTable.calculateCost(pack);

        if (WeaveConf.debug_llm_enabled) {
            Logger.println("LLM", "[Sender] process provider=" + pack.provider + " model=" + pack.model
                    + " latency=" + pack.latency + "ms tokens=" + pack.totalTokensCount
                    + " cost=" + pack.cost + " stream=" + pack.stream
                    + " success=" + pack.success + (!pack.success ? " error=" + pack.error : ""));
        }

        // Counters and transaction totals are updated even when logging is switched off below.
        LlmCounterAccumulator.update(pack);
        LlmTxTracker.accumulate(pack);

        if (!WeaveConf.llm_log_enabled) {
            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Sender] llm_log_enabled=false, skip LogSinkPack");
            }
            return;
        }

        sendStepStatus(pack);
        sendText(pack, "system_message", pack.systemMessage);
        sendText(pack, "input_message", pack.inputMessage);
        sendText(pack, "output_message", pack.outputMessage);

        // Tool packs are sent only when toolCallCount is positive; a tool result is sent only when
        // its text is non-empty.
        if (pack.toolCallCount > 0) {
            sendToolCalls(pack);
        }
        if (pack.toolResultText != null && pack.toolResultText.length() > 0) {
            sendText(pack, "tool_result", pack.toolResultText);
        }
    }

    /**
     * 숫자 필드 전송: 토큰, 비용, 성능, 기능 등.
     */
    private static void sendStepStatus(LlmCallLogPack pack) {
        LogSinkPack logSink = buildBase(pack, "llm_step_status");

        MapValue tags = logSink.tags;
        tags.put("model", pack.model);
        tags.put("operation_type", pack.operationType);
        tags.put("stream", String.valueOf(pack.stream));
        tags.put("success", String.valueOf(pack.success));
        if (pack.features != null && pack.features.length() > 0) {
            tags.put("features", pack.features);
        }

        MapValue fields = new MapValue();
        // Zero or negative token counts and costs are omitted, so a missing field means no
        // positive value was measured.
        putIfPositive(fields, "input_tokens.n", pack.inputTokens);
        putIfPositive(fields, "output_tokens.n", pack.outputTokens);
        putIfPositive(fields, "total_tokens_count.n", pack.totalTokensCount);
        putIfPositive(fields, "cached_tokens.n", pack.cachedTokens);
        putIfPositive(fields, "reasoning_tokens.n", pack.reasoningTokens);
        putIfPositive(fields, "extra_tokens.n", pack.extraTokens);
        putIfPositive(fields, "latency.n", pack.latency);
        putIfPositive(fields, "input_cost.n", pack.inputCost);
        putIfPositive(fields, "output_cost.n", pack.outputCost);
        putIfPositive(fields, "cached_cost.n", pack.cachedCost);
        // cost.n is always written, even as 0, unlike the other cost fields.
        fields.put("cost.n", pack.cost);

        if (pack.dimensions > 0) fields.put("dimensions.n", (long) pack.dimensions);
        if (pack.embeddingCount > 0) fields.put("embedding_count.n", (long) pack.embeddingCount);

        // error and error_type are added together, only when an error message is present.
        if (pack.error != null && pack.error.length() > 0) {
            fields.put("error", pack.error);
            fields.put("error_type", pack.errorType);
        }

        logSink.fields = fields;

        if (WeaveConf.debug_llm_enabled) {
            Logger.println("LLM", "[Sender] sendLogSink llm_log_type=llm_step_status"
                    + " model=" + pack.model
                    + " inputT=" + pack.inputTokens + " outputT=" + pack.outputTokens
                    + " totalT=" + pack.totalTokensCount + " cachedT=" + pack.cachedTokens
                    + " cost=" + pack.cost + " latency=" + pack.latency + "ms"
                    + " stream=" + pack.stream + " success=" + pack.success
                    + (pack.error != null && pack.error.length() > 0 ? " error=" + pack.error : ""));
        }

        // Sent with false, like every per-call pack except the last chunk of a split text;
        // sendTxStatus passes true.
        DataPackSender.sendLogSink(logSink, false);
    }

    public static void sendTxStatus(LlmTxTracker.LlmTxSummary summary) {
        // A summary with no calls is dropped before the logging switch is checked.
        if (summary == null || summary.callCount == 0) return;
        if (!WeaveConf.llm_log_enabled) return;

        // Built directly instead of through buildBase because a summary spans several steps: it
        // carries first and last step ids but no @step_id or index.
        LogSinkPack logSink = new LogSinkPack();
        logSink.category = CATEGORY;
        logSink.time = System.currentTimeMillis();

        MapValue tags = new MapValue();
        tags.put("llm_log_type", "llm_tx_status");
        tags.put("@txid", String.valueOf(summary.txId));
        tags.put("@first_step_id", String.valueOf(summary.firstStepId));
        tags.put("@last_step_id", String.valueOf(summary.lastStepId));
        // Provider, model and operation type are the toString forms of the summary's collections.
        tags.put("provider", summary.providers.toString());
        tags.put("model", summary.models.toString());
        tags.put("operation_type", summary.operationTypes.toString());
        tags.put("is-llm", "1");
        logSink.tags = tags;

        MapValue fields = new MapValue();
        // Call and error counts are always written, even as 0, unlike the positive-only token and
        // cost fields.
        fields.put("call_count.n", (long) summary.callCount);
        fields.put("error_count.n", (long) summary.errorCount);

        putIfPositive(fields, "input_tokens.n", summary.inputTokens);
        putIfPositive(fields, "output_tokens.n", summary.outputTokens);
        putIfPositive(fields, "total_tokens_count.n", summary.totalTokensCount);
        putIfPositive(fields, "cached_tokens.n", summary.cachedTokens);
        putIfPositive(fields, "reasoning_tokens.n", summary.reasoningTokens);
        putIfPositive(fields, "embedding_count.n", summary.embeddingCount);

        putIfPositive(fields, "latency.n", summary.latency);
        putIfPositive(fields, "cost.n", summary.cost);
        putIfPositive(fields, "input_cost.n", summary.inputCost);
        putIfPositive(fields, "output_cost.n", summary.outputCost);
        putIfPositive(fields, "cached_cost.n", summary.cachedCost);

        logSink.fields = fields;

        if (WeaveConf.debug_llm_enabled) {
            Logger.println("LLM", "[Sender] sendLogSink llm_log_type=llm_tx_status"
                    + " txId=" + summary.txId + " callCount=" + summary.callCount
                    + " totalT=" + summary.totalTokensCount + " cost=" + summary.cost
                    + " latency=" + summary.latency + "ms" + " errorCount=" + summary.errorCount);
        }

        DataPackSender.sendLogSink(logSink, true);
    }

    /**
     * LLM이 결정한 function call 정보를 전송.
     * content = toolPrompt (유저 프롬프트), fields = function/arguments
     */
    private static void sendToolCalls(LlmCallLogPack pack) {
        // Sends one pack per tool call, and each one repeats the same toolPrompt as its content.
        for (int i = 0; i < pack.toolCallCount; i++) {
            String toolName = pack.toolCallNames[i];
            String toolArgs = pack.toolCallArgs[i];

            LogSinkPack logSink = buildBase(pack, "tool");
            logSink.content = pack.toolPrompt;

            MapValue fields = new MapValue();
            // A null name or null arguments are sent as an empty string.
            fields.put("function", toolName != null ? toolName : "");
            fields.put("arguments", toolArgs != null ? toolArgs : "");
            logSink.fields = fields;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Sender] sendLogSink llm_log_type=tool"
                        + " function=" + toolName
                        + " argsLen=" + (toolArgs != null ? toolArgs.length() : 0)
                        + " toolPromptLen=" + (pack.toolPrompt != null ? pack.toolPrompt.length() : 0));
            }

            DataPackSender.sendLogSink(logSink, false);
        }
    }

    /**
     * 텍스트 필드(system_message/input_message/output_message/tool_result) 전송.
     * llm_max_content_bytes를 초과하면 분할 전송.
     */
    private static void sendText(LlmCallLogPack pack, String logType, String content) {
        // Null or empty text produces no pack.
        if (content == null || content.isEmpty()) return;

        byte[] bytes;
        try {
            // Size is measured in UTF-8 bytes, not characters: 3000 characters of three-byte text
            // come to 9000 bytes.
            bytes = content.getBytes("UTF-8");
        } catch (Throwable t) {
            bytes = content.getBytes();
        }

        int maxSize = WeaveConf.llm_max_content_bytes;

        // Text at or under the limit goes out as one pack with no chunk fields.
        if (bytes.length <= maxSize) {
            LogSinkPack logSink = buildBase(pack, logType);
            logSink.content = content;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Sender] sendLogSink llm_log_type=" + logType
                        + " contentLen=" + content.length());
            }

            DataPackSender.sendLogSink(logSink, false);
        } else {
            // Example: 10000 ASCII bytes with a limit of 4096 gives 3 chunks of 4096, 4096 and 1808
            // bytes. They are tagged chunk_index 0 to 2 with chunk_total 3. A chunk end that falls
            // inside a multi-byte character moves back to that character's first byte.
            List<Integer> starts = new ArrayList<Integer>();
            // This first pass records only chunk start offsets. The back-off loop stops at start +
            // 1, so every chunk holds at least one byte and the scan always advances.
            for (int start = 0; start < bytes.length; ) {
                starts.add(start);
                int end = Math.min(start + maxSize, bytes.length);
                while (end > start + 1 && end < bytes.length && (bytes[end] & 0xC0) == 0x80) end--;
                start = end;
            }
            int totalChunks = starts.size();
            for (int i = 0; i < totalChunks; i++) {
                int start = starts.get(i);
                // Each chunk ends where the next one begins, and the last ends at the array end,
                // so the chunks cover every byte exactly once.
                int end = i + 1 < totalChunks ? starts.get(i + 1) : bytes.length;
                String chunk;
                try {
                    // Each chunk is decoded on its own, and the boundaries moved back above keep a
                    // multi-byte character from being split across two chunks.
                    chunk = new String(bytes, start, end - start, "UTF-8");
                } catch (Throwable t) {
                    chunk = new String(bytes, start, end - start);
                }

                LogSinkPack logSink = buildBase(pack, logType);
                logSink.content = chunk;

                MapValue fields = new MapValue();
                fields.put("chunk_index", (long) i);
                fields.put("chunk_total", (long) totalChunks);
                logSink.fields = fields;

                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[Sender] sendLogSink llm_log_type=" + logType
                            + " chunk=" + (i + 1) + "/" + totalChunks
                            + " chunkLen=" + chunk.length());
                }

                // Only the last chunk is sent with true.
                DataPackSender.sendLogSink(logSink, i == totalChunks - 1);
            }
        }
    }

    private static LogSinkPack buildBase(LlmCallLogPack pack, String logType) {
        LogSinkPack logSink = new LogSinkPack();
        logSink.category = CATEGORY;
        logSink.time = System.currentTimeMillis();

        MapValue tags = new MapValue();
        if (pack.txId != 0) tags.put("@txid", String.valueOf(pack.txId));
        tags.put("@step_id", String.valueOf(pack.stepId));
        tags.put("index", String.valueOf(pack.index));
        tags.put("llm_log_type", logType);
        tags.put("provider", pack.provider);
        tags.put("is-llm", "1");
        logSink.tags = tags;
        return logSink;
    }

    /**
     * The long and double overloads apply the same rule: only values above zero are stored.
     */
    private static void putIfPositive(MapValue mv, String key, long value) {
        if (value > 0) mv.put(key, value);
    }

    private static void putIfPositive(MapValue mv, String key, double value) {
        if (value > 0) mv.put(key, value);
    }
}
