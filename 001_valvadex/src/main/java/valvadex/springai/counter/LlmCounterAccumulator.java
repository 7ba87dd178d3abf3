/*
 * Collects per-call LLM metrics into one bucket per model, provider and operation type, and
 * periodic counter tasks read them as interval snapshots. Callers feed each finished call through
 * update(), which finds or creates the bucket and calls its synchronized add(). Counter tasks call
 * drain(), which copies every bucket with snapshotAndReset() and zeroes the live counters. The
 * snapshot is cached for three seconds, so several tasks in one cycle read the same data and only
 * the first call resets anything. Buckets are never removed from the map. A bucket with no calls
 * in an interval therefore yields a snapshot with callCount 0.
 */
package valvadex.springai.counter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import valvadex.springai.LlmCallLogPack;

/**
 * LLM CounterTask 공유 누적기
 * model:provider:operation_type 조합으로 버킷을 나눠서 누적한다.
 * LLM CounterTask들이 이 클래스에서 데이터를 읽어 각각의 카테고리로 전송한다.
 */
public class LlmCounterAccumulator {

    /**
     * Keys are model:provider:operationType joined with colons, and a null field becomes the text
     * "null" through string concatenation.
     */
    public static final ConcurrentHashMap<String, LlmCounterBucket> buckets = new ConcurrentHashMap<String, LlmCounterBucket>();

    // A code or word matches only where it stands alone, so "14001" or "generate" does not.
    private static final Pattern CLIENT_STATUS = Pattern.compile("(?<!\\d)(401|403|429|400|404|422)(?!\\d)");
    /**
     * Matched against lowercased text only, and consulted only for errors whose errorType is
     * api_error.
     */
    private static final Pattern CLIENT_WORD = Pattern.compile("(?<![a-z])(client|unauthorized|rate)(?![a-z])");

    // drain 중복 호출 방지: 3초 이내 재호출 시 마지막 drain 결과를 재사용
    // 여러 CounterTask가 같은 주기에 순차 호출되므로, 첫 번째가 drain하고 나머지는 결과를 재사용
    private static volatile long lastDrainTime = 0;
    /**
     * The cached array is returned to every caller within the window, so callers must read it and
     * never modify it.
     */
    private static volatile LlmCounterBucket[] lastDrainResult = new LlmCounterBucket[0];

    /**
     * LlmCallLogPack 수신 시 호출 — 해당 버킷에 누적
     */
    public static void update(LlmCallLogPack pack) {
        // update() reads the bucket, calls putIfAbsent, then reads again. Two threads that both
        // miss therefore end up adding to the single instance that won the insert.
        String key = pack.model + ":" + pack.provider + ":" + pack.operationType;
        LlmCounterBucket bucket = buckets.get(key);
        if (bucket == null) {
            LlmCounterBucket newBucket = new LlmCounterBucket(pack.model, pack.provider, pack.operationType);
            buckets.putIfAbsent(key, newBucket);
            bucket = buckets.get(key);
        }
        bucket.add(pack);
    }

    /**
     * CounterTask에서 호출 — 모든 버킷의 스냅샷을 반환하고 카운터 리셋
     * 첫 번째 drain에서 카운터가 리셋되므로, 같은 주기의 나머지 CounterTask는 같은 결과를 재사용
     */
    public static synchronized LlmCounterBucket[] drain() {
        long now = System.currentTimeMillis();
        // 3초 이내 중복 drain 방지
        if (now - lastDrainTime < 3000) {
            // For example, a drain at t=10000 followed by another at t=12500 returns the first
            // result without touching the counters, and a third at t=13000 drains anew.
            return lastDrainResult;
        }
        lastDrainTime = now;

        // This resets the cache as well, so callers within the next three seconds also see an
        // empty array.
        if (buckets.isEmpty()) {
            lastDrainResult = new LlmCounterBucket[0];
            return lastDrainResult;
        }
        // Buckets are copied, not removed, so their counters are zeroed in place and the next
        // interval keeps adding to the same instances.
        LlmCounterBucket[] source = buckets.values().toArray(new LlmCounterBucket[0]);
        LlmCounterBucket[] result = new LlmCounterBucket[source.length];
        for (int i = 0; i < source.length; i++) {
            // Each bucket is locked on its own, so a call added to another bucket during this loop
            // lands in this interval or the next depending on timing.
            result[i] = source[i].snapshotAndReset();
        }
        lastDrainResult = result;
        return lastDrainResult;
    }

    /**
     * 버킷 데이터 — drain 사이에 누적된 모든 메트릭
     */
    public static class LlmCounterBucket {
        public final String model;
        public final String provider;
        public final String operationType;
        /**
         * Holds the last non-empty URL seen. snapshotAndReset copies it without clearing it, so it
         * carries over into intervals that report no URL.
         */
        public volatile String url = "";

        // === 사용량 ===
        public final AtomicLong callCount = new AtomicLong();
        public final AtomicLong inputTokens = new AtomicLong();
        public final AtomicLong outputTokens = new AtomicLong();
        public final AtomicLong cachedTokens = new AtomicLong();
        public final AtomicLong reasoningTokens = new AtomicLong();
        public final AtomicLong extraTokens = new AtomicLong();
        public final AtomicLong totalTokensCount = new AtomicLong();

        // === 비용 ===
        public volatile double inputCostSum = 0.0;
        public volatile double outputCostSum = 0.0;
        public volatile double cachedCostSum = 0.0;
        public volatile double totalCostSum = 0.0;

        // === 스트리밍 + 에러 ===
        public final AtomicLong streamCount = new AtomicLong();
        public final AtomicLong errorCount = new AtomicLong();

        // === 입출력 크기 + 임베딩 ===
        public final AtomicLong inputChars = new AtomicLong();
        public final AtomicLong outputChars = new AtomicLong();
        public final AtomicLong embeddingCount = new AtomicLong();

        // === API Status (HTTP 기반 에러) ===
        public final AtomicLong status2xx = new AtomicLong();
        public final AtomicLong status4xx = new AtomicLong();
        public final AtomicLong status5xx = new AtomicLong();

        // === 성능 + 레이턴시 분포 ===
        public final AtomicLong latencySum = new AtomicLong();
        /**
         * latencyMax is a plain long, and it is read and written only inside the synchronized add
         * and snapshotAndReset.
         */
        public long latencyMax = 0;
        public final AtomicLong latencyLe100 = new AtomicLong();
        public final AtomicLong latencyLe300 = new AtomicLong();
        public final AtomicLong latencyLe500 = new AtomicLong();
        public final AtomicLong latencyLe1000 = new AtomicLong();
        public final AtomicLong latencyLe3000 = new AtomicLong();
        public final AtomicLong latencyLe5000 = new AtomicLong();
        public final AtomicLong latencyLe10000 = new AtomicLong();
        public final AtomicLong latencyLe30000 = new AtomicLong();
        public final AtomicLong latencyGt30000 = new AtomicLong();
    /**
     * Keeps one raw latency per call for the whole interval, so the list grows with call volume
     * until snapshotAndReset moves it to the copy.
     */
    public final List<Long> latencyValues = Collections.synchronizedList(new ArrayList<Long>());

    // === TTFT/TPOT ===
    public final AtomicLong ttftCount = new AtomicLong();
    public final AtomicLong ttftSum = new AtomicLong();
    public final List<Long> ttftValues = Collections.synchronizedList(new ArrayList<Long>());
    public final AtomicLong tpotCount = new AtomicLong();
    public final AtomicLong tpotSum = new AtomicLong();
    public final List<Long> tpotValues = Collections.synchronizedList(new ArrayList<Long>());

    // === 에러 세부 ===
    public final AtomicLong apiErrorCount = new AtomicLong();
    public final AtomicLong programErrorCount = new AtomicLong();
        public volatile String lastError = "";
        public volatile String lastErrorType = "";
        /**
         * Each api_error sets this to the running apiErrorCount, so within one interval it equals
         * apiErrorCount at the time of the last api_error.
         */
        public final AtomicLong lastApiErrorCount = new AtomicLong();

        // === Feature ===
        public final ConcurrentHashMap<String, AtomicLong> featureCounts = new ConcurrentHashMap<String, AtomicLong>();

        // === 레이턴시 백분위수 계산 ===
        public static long percentile(List<Long> values, int p) {
            // The list is copied before sorting, so the caller's list keeps its order, and an
            // empty or null list yields 0.
            if (values == null || values.isEmpty()) return 0;
            List<Long> sorted = new ArrayList<Long>(values);
            Collections.sort(sorted);
            // Nearest-rank index. Sorted [10,20,30,50] with p=50 gives ceil(2.0)-1=1, which is 20.
            // p=0 gives -1, clamped to 0, and p above 100 is clamped to the last element.
            int idx = (int) Math.ceil(p / 100.0 * sorted.size()) - 1;
            if (idx < 0) idx = 0;
            if (idx >= sorted.size()) idx = sorted.size() - 1;
            return sorted.get(idx);
        }

        public LlmCounterBucket(String model, String provider, String operationType) {
            this.model = model;
            this.provider = provider;
            this.operationType = operationType;
        }

        /**
         * 단일 LlmCallLogPack를 버킷에 누적 (synchronized: add와 snapshotAndReset 경합 방지)
         */
        public synchronized void add(LlmCallLogPack pack) {
            // synchronized on the bucket, so a call being added is counted wholly in one snapshot
            // and never split between two.
            callCount.incrementAndGet();

            // An empty or null URL keeps the previous value, so the field holds the most recent
            // non-empty URL.
            if (pack.url != null && pack.url.length() > 0) {
                url = pack.url;
            }

            inputTokens.addAndGet(pack.inputTokens);
            outputTokens.addAndGet(pack.outputTokens);
            cachedTokens.addAndGet(pack.cachedTokens);
            reasoningTokens.addAndGet(pack.reasoningTokens);
            extraTokens.addAndGet(pack.extraTokens);
            totalTokensCount.addAndGet(pack.totalTokensCount);

            inputCostSum += pack.inputCost;
            outputCostSum += pack.outputCost;
            cachedCostSum += pack.cachedCost;
            totalCostSum += pack.cost;

            if (pack.stream) streamCount.incrementAndGet();
            // errorCount counts every failure, while apiErrorCount and programErrorCount below
            // count only failures with a non-empty error message. Their sum can therefore be
            // lower.
            if (!pack.success) errorCount.incrementAndGet();

            inputChars.addAndGet(pack.inputChars);
            outputChars.addAndGet(pack.outputChars);
            // Only positive embedding counts are added. The token and character counts above are
            // added whatever their sign.
            if (pack.embeddingCount > 0) embeddingCount.addAndGet(pack.embeddingCount);

            // API Status 버킷
            if (pack.success) {
                status2xx.incrementAndGet();
            } else {
                // Only failed calls reach here. A result of 400 counts as 4xx, and any other
                // result counts as 5xx.
                int st = resolveHttpStatus(pack);
                if (st >= 400 && st < 500) status4xx.incrementAndGet();
                else status5xx.incrementAndGet();
            }

            // 레이턴시
            long lat = pack.latency;
            latencySum.addAndGet(lat);
            latencyValues.add(lat);
            if (lat > latencyMax) latencyMax = lat;

            // Histogram bucket
            if (lat <= 100) latencyLe100.incrementAndGet();
            else if (lat <= 300) latencyLe300.incrementAndGet();
            else if (lat <= 500) latencyLe500.incrementAndGet();
            else if (lat <= 1000) latencyLe1000.incrementAndGet();
            else if (lat <= 3000) latencyLe3000.incrementAndGet();
            else if (lat <= 5000) latencyLe5000.incrementAndGet();
            else if (lat <= 10000) latencyLe10000.incrementAndGet();
            else if (lat <= 30000) latencyLe30000.incrementAndGet();
            else latencyGt30000.incrementAndGet();

            // TTFT
            if (pack.ttft > 0) {
                // ttft of 0 or less counts as absent, so ttftCount can be lower than callCount and
                // TPOT is never computed for that call.
                ttftCount.incrementAndGet();
                ttftSum.addAndGet(pack.ttft);
                ttftValues.add(pack.ttft);

                if (pack.outputTokens > 0 && lat > pack.ttft) {
                    // Integer division. With latency 1500, ttft 300 and 120 output tokens the
                    // result is 1200/120=10. With latency 1000, ttft 300 and 800 tokens it is
                    // 700/800=0, and the 0 is still recorded.
                    long tpot = (lat - pack.ttft) / pack.outputTokens;
                    tpotCount.incrementAndGet();
                    tpotSum.addAndGet(tpot);
                    tpotValues.add(tpot);
                }
            }

            // 에러 세부
            if (!pack.success && pack.error != null && pack.error.length() > 0) {
                // These keep only the most recent failure's message and type in the interval, and
                // a failure with an empty message does not replace them.
                lastError = pack.error;
                lastErrorType = pack.errorType;
                if ("api_error".equals(pack.errorType)) {
                    apiErrorCount.incrementAndGet();
                    lastApiErrorCount.set(apiErrorCount.get());
                } else {
                    programErrorCount.incrementAndGet();
                }
            }

            // Feature
            String features = pack.features;
            if (features != null && features.length() > 0) {
                // Names are split on commas and trimmed, and empty parts are skipped. For example,
                // "rag, tools,,rag" counts rag twice and tools once.
                String[] parts = features.split(",");
                for (int i = 0; i < parts.length; i++) {
                    String fname = parts[i].trim();
                    if (fname.length() > 0) {
                        AtomicLong fcnt = featureCounts.get(fname);
                        if (fcnt == null) {
                            // Uses the same putIfAbsent-then-get pattern as update(), so all
                            // increments of a name go to a single counter.
                            featureCounts.putIfAbsent(fname, new AtomicLong(0));
                            fcnt = featureCounts.get(fname);
                        }
                        fcnt.incrementAndGet();
                    }
                }
            }
        }

        /**
         * 현재 상태를 스냅샷으로 복사하고 모든 카운터 리셋 (synchronized: add와의 경합 방지)
         * 반환된 복사본은 전송에 사용, 원본은 다음 주기용으로 클리어
         */
        public synchronized LlmCounterBucket snapshotAndReset() {
            // The copy is a new bucket that is not in the map. Callers read its fields while add()
            // keeps writing to the original.
            LlmCounterBucket copy = new LlmCounterBucket(model, provider, operationType);
            copy.url = url;

            // 카운터 값 복사 + 원본 리셋
            copy.callCount.set(callCount.getAndSet(0));
            copy.inputTokens.set(inputTokens.getAndSet(0));
            copy.outputTokens.set(outputTokens.getAndSet(0));
            copy.cachedTokens.set(cachedTokens.getAndSet(0));
            copy.reasoningTokens.set(reasoningTokens.getAndSet(0));
            copy.extraTokens.set(extraTokens.getAndSet(0));
            copy.totalTokensCount.set(totalTokensCount.getAndSet(0));

            // Each cost sum is read and zeroed while the bucket lock is held, so no add() falls
            // between the copy and the reset.
            copy.inputCostSum = inputCostSum;
            inputCostSum = 0.0;
            copy.outputCostSum = outputCostSum;
            outputCostSum = 0.0;
            copy.cachedCostSum = cachedCostSum;
            cachedCostSum = 0.0;
            copy.totalCostSum = totalCostSum;
            totalCostSum = 0.0;

            copy.streamCount.set(streamCount.getAndSet(0));
            copy.errorCount.set(errorCount.getAndSet(0));
            copy.inputChars.set(inputChars.getAndSet(0));
            copy.outputChars.set(outputChars.getAndSet(0));
            copy.embeddingCount.set(embeddingCount.getAndSet(0));

            copy.status2xx.set(status2xx.getAndSet(0));
            copy.status4xx.set(status4xx.getAndSet(0));
            copy.status5xx.set(status5xx.getAndSet(0));

            copy.latencySum.set(latencySum.getAndSet(0));
            copy.latencyMax = latencyMax;
            latencyMax = 0;
            copy.latencyLe100.set(latencyLe100.getAndSet(0));
            copy.latencyLe300.set(latencyLe300.getAndSet(0));
            copy.latencyLe500.set(latencyLe500.getAndSet(0));
            copy.latencyLe1000.set(latencyLe1000.getAndSet(0));
            copy.latencyLe3000.set(latencyLe3000.getAndSet(0));
            copy.latencyLe5000.set(latencyLe5000.getAndSet(0));
            copy.latencyLe10000.set(latencyLe10000.getAndSet(0));
            copy.latencyLe30000.set(latencyLe30000.getAndSet(0));
            copy.latencyGt30000.set(latencyGt30000.getAndSet(0));
            // The values move to the copy and the original is cleared under the lock. The next
            // interval starts with an empty list.
            copy.latencyValues.addAll(latencyValues);
            latencyValues.clear();

            copy.ttftCount.set(ttftCount.getAndSet(0));
            copy.ttftSum.set(ttftSum.getAndSet(0));
            copy.ttftValues.addAll(ttftValues);
            ttftValues.clear();
            copy.tpotCount.set(tpotCount.getAndSet(0));
            copy.tpotSum.set(tpotSum.getAndSet(0));
            copy.tpotValues.addAll(tpotValues);
            tpotValues.clear();

            copy.apiErrorCount.set(apiErrorCount.getAndSet(0));
            copy.programErrorCount.set(programErrorCount.getAndSet(0));
            copy.lastError = lastError;
            lastError = "";
            copy.lastErrorType = lastErrorType;
            lastErrorType = "";
            copy.lastApiErrorCount.set(lastApiErrorCount.getAndSet(0));

            // featureCounts: 복사본에 이전, 원본은 0으로 리셋
            for (Map.Entry<String, AtomicLong> e : featureCounts.entrySet()) {
                // The feature keys stay in the map with value 0 and only positive counts go to the
                // copy, so a feature unused in this interval is left out of the snapshot.
                long val = e.getValue().getAndSet(0);
                if (val > 0) {
                    copy.featureCounts.put(e.getKey(), new AtomicLong(val));
                }
            }

            return copy;
        }

        /**
         * errorType + error 메시지에서 HTTP 상태 코드를 추론한다.
         */
        private static int resolveHttpStatus(LlmCallLogPack pack) {
            // A failure without a message counts as 500.
            if (pack.error == null) return 500;
            String lower = pack.error.toLowerCase();
            // A standalone client code anywhere in the message counts as 400 whatever the
            // errorType. For example, "http 429 too many requests" yields 400, and every matched
            // code folds to 400.
            if (CLIENT_STATUS.matcher(lower).find()) {
                return 400;
            }
            // For api_error, a standalone client word also counts as 400. For example, "rate limit
            // exceeded" yields 400, while "server overloaded" yields 500.
            if ("api_error".equals(pack.errorType)) {
                if (CLIENT_WORD.matcher(lower).find()) return 400;
                return 500;
            }
            return 500;
        }
    }
}
