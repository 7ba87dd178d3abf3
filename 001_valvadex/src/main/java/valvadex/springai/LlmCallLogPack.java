/*
 * Mutable record of one LLM call: trace ids, provider and model, timing, streaming flag, error,
 * message texts, token counts, costs, tool calls and embedding sizes. Every field starts at zero,
 * false, an empty string or null. LlmCallLogSender leaves zero or negative token and cost fields
 * out of the step log and sends no pack for empty text fields.
 */
package valvadex.springai;

public class LlmCallLogPack {
    // --- 추적/식별 ---
    public long txId = 0;
    public long stepId = 0;
    public int index = 0;

    // --- 기본 정보 ---
    public String provider = "";
    public String model = "";
    public String operationType = "";
    public String host = "";
    public String url = "";

    // --- 성능 ---
    public long startNano = 0;
    public long latency = 0;
    public long ttft = 0;
    public boolean success = false;

    // --- 스트리밍 ---
    public boolean stream = false;

    // --- 에러 ---
    public String error = "";
    public String errorType = "";

    // --- 메시지/기능 ---
    public String systemMessage = "";
    public String inputMessage = "";
    public String outputMessage = "";
    public String features = "";

    // --- 토큰 ---
    public long inputTokens = 0;
    public long outputTokens = 0;
    public long totalTokensCount = 0;
    public long cachedTokens = 0;
    public long reasoningTokens = 0;
    public long extraTokens = 0;

    // --- 비용 ---
    public double cost = 0;
    public double inputCost = 0;
    public double outputCost = 0;
    public double cachedCost = 0;

    // --- 도구 ---
    public String toolPrompt = "";
    public int toolCallCount = 0;
    /**
     * Read by index up to toolCallCount together with toolCallArgs, so both arrays need at least
     * that many entries.
     */
    public String[] toolCallNames = null;
    public String[] toolCallArgs = null;
    public String toolResultText = "";

    // --- 임베딩 ---
    public int dimensions = 0;
    public int embeddingCount = 0;
    public int inputChars = 0;
    public int outputChars = 0;
}
