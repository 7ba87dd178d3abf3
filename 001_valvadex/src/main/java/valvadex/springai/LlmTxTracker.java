package valvadex.springai;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.value.TextValue;

/**
 * TX별 LLM 통계 누적 추적기
 * - TX ID 기반으로 ConcurrentHashMap에 통계 수집
 * - TX 종료 시 누적된 통계 요약 전송
 */
public class LlmTxTracker {

	// TX별 index 카운터
	private static final ConcurrentHashMap<Long, AtomicInteger> indexCounters = new ConcurrentHashMap<Long, AtomicInteger>();

	// TX별 누적 통계
	private static final ConcurrentHashMap<Long, LlmTxSummary> txSummaries = new ConcurrentHashMap<Long, LlmTxSummary>();

	/**
	 * TX별 LLM 통계 요약
	 */
	public static class LlmTxSummary {
		/**
		 * Tallies change only inside synchronized add. lastUpdate is volatile so cleanup can read
		 * it without the lock.
		 */
		public final long txId;
		public volatile long lastUpdate;

		// 누적 값
		public final StringBuilder models = new StringBuilder();
		public final StringBuilder operationTypes = new StringBuilder();
		public final StringBuilder providers = new StringBuilder();
		public long cachedTokens = 0;
		public long inputTokens = 0;
		public long outputTokens = 0;
		public long totalTokensCount = 0;
		public long reasoningTokens = 0;
		public double cachedCost = 0;
		public double inputCost = 0;
		public double outputCost = 0;
		public double cost = 0;
		public long latency = 0;
		public int callCount = 0;
		public int errorCount = 0;
		public int embeddingCount = 0;
		public long firstStepId = 0;
		public long lastStepId = 0;

		public LlmTxSummary(long txId) {
			this.txId = txId;
			this.lastUpdate = System.currentTimeMillis();
		}

		public synchronized void add(LlmCallLogPack pack) {
			lastUpdate = System.currentTimeMillis();
			callCount++;

			// 모델/프로바이더/연산 타입 누적 (중복 제거)
			appendUnique(models, pack.model);
			appendUnique(operationTypes, pack.operationType);
			appendUnique(providers, pack.provider);

			// 토큰 및 비용 누적
			cachedTokens += pack.cachedTokens;
			inputTokens += pack.inputTokens;
			outputTokens += pack.outputTokens;
			totalTokensCount += pack.totalTokensCount;
			reasoningTokens += pack.reasoningTokens;

			cachedCost += pack.cachedCost;
			inputCost += pack.inputCost;
			outputCost += pack.outputCost;
			cost += pack.cost;

			latency += pack.latency;

			if (!pack.success) {
				errorCount++;
			}

			// embedding 수 누적
			if ("embedding".equals(pack.operationType)) {
				embeddingCount += pack.embeddingCount;
			}

			// Step ID 추적
			if (firstStepId == 0) {
				firstStepId = pack.stepId;
			}
			lastStepId = pack.stepId;
		}

		private void appendUnique(StringBuilder sb, String value) {
			if (value == null || value.isEmpty()) return;
			String current = sb.toString();
			// Dedup compares whole comma-separated entries, so "gpt-4" is still added after
			// "gpt-4o".
			if (("," + current + ",").contains("," + value + ",")) return;

			if (sb.length() > 0) sb.append(",");
			sb.append(value);
		}
	}

	/**
	 * TX 컨텍스트에 바인드 (call 시작 시 호출)
	 */
	public static void bindTraceContext(LlmCallLogPack pack) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				pack.txId = ctx.txid;

				// is-llm 플래그 설정 (LLM 포함 TX 마킹)
				if (ctx.getExtraField("is-llm") == null) {
					ctx.setExtraField("is-llm", new TextValue("1"));
				}
			}
		} catch (Throwable t) {
			// 컨텍스트 접근 실패 시 무시
		}

		// Step ID 생성
		pack.stepId = generateStepId();

		// index 할당 (TX별 시작 시퀀스)
		if (pack.txId != 0) {
			// txId 0 means there was no trace context. Such packs get no index, and accumulate
			// ignores them.
			AtomicInteger counter = indexCounters.get(pack.txId);
			if (counter == null) {
				// computeIfAbsent makes racing first calls share one counter, so indexes run 0, 1,
				// 2 in bind order per TX, and never gives null when cleanup drains the TX meanwhile.
				counter = indexCounters.computeIfAbsent(pack.txId, id -> new AtomicInteger(0));
			}
			pack.index = counter.getAndIncrement();
		}
	}

	/**
	 * 누적 통계에 추가
	 */
	public static void accumulate(LlmCallLogPack pack) {
		if (pack.txId == 0) return;

		// compute runs atomically against drainSummary's remove, so concurrent first calls add to a
		// single summary, and no pack is added to a summary that cleanup has already drained.
		txSummaries.compute(pack.txId, (id, summary) -> {
			if (summary == null) summary = new LlmTxSummary(id);
			summary.add(pack);
			return summary;
		});
	}

	/**
	 * TX 종료 시 요약 추출 및 정리
	 * @return TX 요약 (데이터가 없으면 null)
	 */
	public static LlmTxSummary drainSummary(long txId) {
		// index 카운터 정리
		indexCounters.remove(txId);
		// Removing the counter as well means a later call with the same txId starts again at index
		// 0. Returns null when nothing was accumulated.
		return txSummaries.remove(txId);
	}

	/**
	 * 만료된 TX 정리 (주기적 호출용)
	 */
	public static void cleanup() {
		long now = System.currentTimeMillis();
		// Removing entries while iterating keySet is allowed on ConcurrentHashMap, whose iterator
		// is weakly consistent.
		for (Long txId : txSummaries.keySet()) {
			LlmTxSummary summary = txSummaries.get(txId);
			if (summary == null) continue;

			// TX 종료 여부 확인
			TraceContext ctx = TraceContextManager.getContext(txId);
			boolean txEnded = (ctx == null || ctx.closed);

			if (txEnded) {
				// TX가 종료되었으면 캐시에서 빼내서 전송 + 삭제
				LlmTxSummary finalSummary = drainSummary(txId);
				// Null if another thread drained it first. Summaries with no calls are dropped
				// without sending.
				if (finalSummary != null && finalSummary.callCount > 0) {
					LlmCallLogSender.sendTxStatus(finalSummary);
				}
			} else {
				// TX가 살아있더라도 5분(300초) 이상 갱신이 없으면 빼내서 전송 + 삭제
				if (now - summary.lastUpdate > 300_000) {
					LlmTxSummary finalSummary = drainSummary(txId);
					if (finalSummary != null && finalSummary.callCount > 0) {
						LlmCallLogSender.sendTxStatus(finalSummary);
					}
				}
			}
		}
	}

	// Private methods
	// Step ID 생성 (나노시간 + 스레드 ID)
	private static long generateStepId() {
		// XOR with the thread id gives calls in the same nanosecond on different threads different
		// ids.
		return System.nanoTime() ^ Thread.currentThread().getId();
	}
}
