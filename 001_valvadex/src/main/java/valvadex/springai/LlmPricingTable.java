package valvadex.springai;

import java.util.HashMap;
import java.util.Map;

/**
 * LLM 모델별 가격표 (1M 토큰 기준 USD)
 *
 * 설정 형식 (WeaveConf.llm_model_pricing):
 * "model|input|output|cacheRead,model2|input|output|cacheRead,..."
 *
 * 매칭 규칙:
 * 1. 설정의 custom pricing (prefix 매칭)
 * 2. 내장 테이블 전체 일치
 * 3. 내장 prefix 테이블 (선언 순서대로 첫 번째 매칭)
 */
public class LlmPricingTable {

	// 고정 가격 매핑
	private static final Map<String, double[]> TABLE = new HashMap<String, double[]>();

	// Constants
	private static final double NO_CACHE = -1.0;

	// Static initializer
	static {
		// 1. OpenAI

		// GPT-5 시리즈
		TABLE.put("gpt-5", new double[] { 1.25, 10.0, 0.125 });
		TABLE.put("gpt-5-mini", new double[] { 0.25, 2.0, 0.025 });
		TABLE.put("gpt-5-nano", new double[] { 0.05, 0.4, 0.005 });

		// GPT-5.1 시리즈
		TABLE.put("gpt-5.1", new double[] { 1.25, 10.0, 0.125 });

		// GPT-5.2 시리즈
		TABLE.put("gpt-5.2", new double[] { 1.75, 14.0, 0.175 });

		// GPT-4o 시리즈
		TABLE.put("gpt-4o", new double[] { 2.5, 10.0, 1.25 });
		TABLE.put("gpt-4o-mini", new double[] { 0.15, 0.6, 0.075 });
		// NO_CACHE (-1) marks a model with no cache-read price. Cached tokens for such a model are
		// billed at the full input rate.
		TABLE.put("gpt-4o-audio-preview", new double[] { 2.5, 10.0, NO_CACHE });
		TABLE.put("gpt-4o-mini-audio-preview", new double[] { 0.15, 0.6, NO_CACHE });

		// GPT-4.1 시리즈
		TABLE.put("gpt-4.1", new double[] { 2.0, 8.0, 0.5 });
		TABLE.put("gpt-4.1-mini", new double[] { 0.40, 1.60, 0.1 });
		TABLE.put("gpt-4.1-nano", new double[] { 0.1, 0.4, 0.025 });

		// GPT-4 시리즈
		TABLE.put("gpt-4-turbo", new double[] { 10.0, 30.0, NO_CACHE });
		TABLE.put("gpt-4", new double[] { 30.0, 60.0, NO_CACHE });

		// GPT-3.5 시리즈
		TABLE.put("gpt-3.5-turbo", new double[] { 0.5, 1.5, NO_CACHE });

		// OpenAI o 시리즈 (추론 모델)
		TABLE.put("o1", new double[] { 15.0, 60.0, 7.5 });
		TABLE.put("o1-pro", new double[] { 150.0, 600.0, NO_CACHE });
		TABLE.put("o3", new double[] { 2.0, 8.0, 0.5 });
		TABLE.put("o3-mini", new double[] { 1.10, 4.40, 0.55 });
		TABLE.put("o3-pro", new double[] { 20.0, 80.0, NO_CACHE });
		TABLE.put("o4-mini", new double[] { 1.10, 4.40, 0.275 });

		// 2. Anthropic (Claude)
		// Claude 4.1 ~ 4.6 시리즈
		TABLE.put("claude-opus-4-6", new double[] { 5.0, 25.0, 0.5 });
		TABLE.put("claude-sonnet-4-6", new double[] { 3.0, 15.0, 0.3 });
		TABLE.put("claude-opus-4-5-20251101", new double[] { 5.0, 25.0, 0.5 });
		TABLE.put("claude-opus-4-1-20250805", new double[] { 15.0, 75.0, 1.5 });
		TABLE.put("claude-sonnet-4-5-20250929", new double[] { 3.0, 15.0, 0.3 });

		// Claude 4 시리즈
		TABLE.put("claude-sonnet-4-20250514", new double[] { 3.0, 15.0, 0.3 });
		TABLE.put("claude-opus-4-20250514", new double[] { 15.0, 75.0, 1.5 });
		TABLE.put("claude-haiku-4-5-20251001", new double[] { 1.0, 5.0, 0.1 });

		// Claude 3.5 시리즈
		TABLE.put("claude-3-5-sonnet-20241022", new double[] { 3.0, 15.0, 0.3 });
		TABLE.put("claude-3-5-sonnet-20240620", new double[] { 3.0, 15.0, 0.3 });
		TABLE.put("claude-3-5-haiku-20241022", new double[] { 0.80, 4.0, 0.08 });

		// Claude 3 시리즈 (레거시)
		TABLE.put("claude-3-opus-20240229", new double[] { 15.0, 75.0, 1.5 });
		TABLE.put("claude-3-sonnet-20240229", new double[] { 3.0, 15.0, 0.3 });
		TABLE.put("claude-3-haiku-20240307", new double[] { 0.25, 1.25, 0.03 });

		// 3. OpenAI Embedding
		TABLE.put("text-embedding-3-small", new double[] { 0.02, 0.0, NO_CACHE });
		// Embedding models have an output price of 0, so their cost comes from input tokens only.
		TABLE.put("text-embedding-3-large", new double[] { 0.13, 0.0, NO_CACHE });
		TABLE.put("text-embedding-ada-002", new double[] { 0.10, 0.0, NO_CACHE });
	}

	// prefix 매칭 테이블 (긴 접두사부터 우선 매칭)
	private static final String[] PREFIX_KEYS;
	private static final double[][] PREFIX_VALUES;

	static {
		// Order matters: the first key that is a prefix of the model wins. Every longer key must
		// precede any key that is its prefix, e.g. "gpt-4o-mini" before "gpt-4o" before "gpt-4",
		// and "o3-pro" and "o3-mini" before "o3".
		PREFIX_KEYS = new String[] {
			// OpenAI - 긴 prefix 우선
			"gpt-5.2", "gpt-5.1", "gpt-5-nano", "gpt-5-mini", "gpt-5",
			"gpt-4o-mini", "gpt-4o",
			"gpt-4.1-nano", "gpt-4.1-mini", "gpt-4.1",
			"gpt-4-turbo", "gpt-4",
			"gpt-3.5-turbo",
			"o4-mini", "o3-pro", "o3-mini", "o3",
			"o1-pro", "o1",

			// Anthropic - 최신 모델 우선
			"claude-opus-4-6",
			"claude-sonnet-4-6",
			"claude-opus-4-5",
			"claude-opus-4-1", "claude-sonnet-4-5",
			"claude-sonnet-4", "claude-opus-4", "claude-haiku-4-5",
			"claude-3-5-sonnet", "claude-3-5-haiku",
			"claude-3-opus", "claude-3-sonnet", "claude-3-haiku",

			// OpenAI Embedding
			"text-embedding-3-small", "text-embedding-3-large", "text-embedding-ada"
		};

		// Rows must stay index-aligned with PREFIX_KEYS. Each row is {input, output, cacheRead} in
		// USD per 1M tokens, the same layout as TABLE.
		PREFIX_VALUES = new double[][] {
			// OpenAI
			{ 1.75, 14.0, 0.175 }, // gpt-5.2
			{ 1.25, 10.0, 0.125 }, // gpt-5.1
			{ 0.05, 0.4, 0.005 },  // gpt-5-nano
			{ 0.25, 2.0, 0.025 },  // gpt-5-mini
			{ 1.25, 10.0, 0.125 }, // gpt-5
			{ 0.15, 0.6, 0.075 },  // gpt-4o-mini
			{ 2.5, 10.0, 1.25 },   // gpt-4o
			{ 0.1, 0.4, 0.025 },   // gpt-4.1-nano
			{ 0.4, 1.6, 0.1 },     // gpt-4.1-mini
			{ 2.0, 8.0, 0.5 },     // gpt-4.1
			{ 10.0, 30.0, NO_CACHE }, // gpt-4-turbo
			{ 30.0, 60.0, NO_CACHE }, // gpt-4
			{ 0.5, 1.5, NO_CACHE },   // gpt-3.5-turbo
			{ 1.10, 4.4, 0.275 },  // o4-mini
			{ 20.0, 80.0, NO_CACHE }, // o3-pro
			{ 1.10, 4.4, 0.55 },   // o3-mini
			{ 2.0, 8.0, 0.5 },     // o3
			{ 150.0, 600.0, NO_CACHE }, // o1-pro
			{ 15.0, 60.0, 7.5 },   // o1

			// Anthropic
			{ 5.0, 25.0, 0.5 },    // claude-opus-4-6
			{ 3.0, 15.0, 0.3 },    // claude-sonnet-4-6
			{ 5.0, 25.0, 0.5 },    // claude-opus-4-5
			{ 15.0, 75.0, 1.5 },   // claude-opus-4-1
			{ 3.0, 15.0, 0.3 },    // claude-sonnet-4-5
			{ 3.0, 15.0, 0.3 },    // claude-sonnet-4
			{ 15.0, 75.0, 1.5 },   // claude-opus-4
			{ 1.0, 5.0, 0.1 },     // claude-haiku-4-5
			{ 3.0, 15.0, 0.3 },    // claude-3-5-sonnet
			{ 0.80, 4.0, 0.08 },   // claude-3-5-haiku
			{ 15.0, 75.0, 1.5 },   // claude-3-opus
			{ 3.0, 15.0, 0.3 },    // claude-3-sonnet
			{ 0.25, 1.25, 0.03 },  // claude-3-haiku

			// Embedding
			{ 0.02, 0.0, NO_CACHE }, // text-embedding-3-small
			{ 0.13, 0.0, NO_CACHE }, // text-embedding-3-large
			{ 0.10, 0.0, NO_CACHE }  // text-embedding-ada
		};
	}

	// Static methods
	/**
	 * LlmCallLogPack에 비용 계산하여 설정
	 * 1. 설정 파일의 custom pricing (prefix 매칭) - 최우선
	 * 2. 내장 pricing table (완전 매칭)
	 * 3. 내장 pricing table (prefix 매칭)
	 * 4. pricing 없음 → 비용 설정 안 함
	 */
	public static void calculateCost(LlmCallLogPack pack) {
		try {
			// An unknown or empty model returns early and leaves the pack's cost fields unchanged.
			double[] price = resolvePricing(pack.model);
			if (price == null)
				return; // pricing 없으면 비용 설정 안 함

			double inputPrice = price[0];
			double outputPrice = price[1];
			double cacheReadPrice = price[2];

			long in = pack.inputTokens;
			long out = pack.outputTokens;
			long cached = pack.cachedTokens;

			double inputCost;
			double cacheCost = 0;

			// Example for gpt-4o with 10,000 input, 4,000 cached and 1,000 output tokens: uncached
			// 6,000 × 2.5 / 1M = 0.015, cache 4,000 × 1.25 / 1M = 0.005, input 0.02, output 1,000
			// × 10 / 1M = 0.01, cost 0.03.
			if (cacheReadPrice >= 0 && cached > 0) {
				// cached 토큰은 input 토큰에 포함된 것으로 보고 분리 계산
				long uncachedInput = in - cached;
				// A cached count above the input count clamps the uncached part to 0 instead of
				// giving a negative cost.
				if (uncachedInput < 0) uncachedInput = 0;
				cacheCost = (cached * cacheReadPrice) / 1_000_000.0;
				// inputCost already includes cacheCost, so cost adds only inputCost and outputCost
				// and never counts the cache part twice.
				inputCost = (uncachedInput * inputPrice) / 1_000_000.0 + cacheCost;
			} else {
				// With no cache price or no cached tokens, all input is billed at the input rate
				// and cachedCost stays 0.
				inputCost = (in * inputPrice) / 1_000_000.0;
			}

			double outputCost = (out * outputPrice) / 1_000_000.0;

			pack.inputCost = inputCost;
			pack.outputCost = outputCost;
			pack.cachedCost = cacheCost;
			pack.cost = inputCost + outputCost;

		} catch (Throwable t) {
			// 비용 계산 실패 시 기존 값 유지
		}
	}

	/**
	 * 모델명으로 pricing 조회
	 * @return [inputPrice, outputPrice, cacheReadPrice] 또는 null
	 */
	private static double[] resolvePricing(String model) {
		// A null or empty model name has no pricing.
		if (model == null || model.isEmpty())
			return null;

		// 1. 설정 파일의 custom pricing 먼저 확인 (prefix 매칭)
		String config = WeaveConf.llm_model_pricing;
		// The custom setting is read on every lookup and outranks both built-in tables, including
		// exact matches.
		if (config != null && config.length() > 0) {
			double[] customPrice = parseCustomPricing(model, config);
			if (customPrice != null)
				return customPrice;
		}

		// 2. 완전 일치
		double[] price = TABLE.get(model);
		// An exact hit such as "gpt-5-mini" wins here. A dated name like "gpt-4o-2024-08-06" falls
		// through to the prefix scan and gets the "gpt-4o" prices.
		if (price != null)
			return price;

		// 3. prefix 매칭 (긴 접두사부터)
		for (int i = 0; i < PREFIX_KEYS.length; i++) {
			if (model.startsWith(PREFIX_KEYS[i])) {
				return PREFIX_VALUES[i];
			}
		}

		return null;
	}

	/**
	 * 설정 파일 형식: "model|input|output|cacheRead,model2|input|output|cacheRead,..."
	 * prefix 매칭 지원: 설정의 model이 실제 model의 prefix여야 함
	 * 예: "claude-3-5-sonnet" 설정이 "claude-3-5-sonnet-20241022" 매핑
	 */
	private static double[] parseCustomPricing(String model, String config) {
		try {
			// Entries split on ",", fields on "|"; whitespace around entries and fields is
			// trimmed.
			String[] entries = config.split(",");
			for (String entry : entries) {
				String[] parts = entry.trim().split("\\|");
				// An entry needs at least model, input and output. A missing or blank fourth field
				// means NO_CACHE.
				if (parts.length < 3)
					continue;

				// Entries are tried in config order and the first key that is a prefix of the
				// model wins, so more specific keys must be listed first.
				String key = parts[0].trim();
				// 완전 일치 + prefix 매칭
				if (model.startsWith(key)) {
					// A value that fails to parse aborts the whole scan with null. Later entries
					// are then skipped and the built-in tables are used.
					double input = Double.parseDouble(parts[1].trim());
					double output = Double.parseDouble(parts[2].trim());
					double cacheRead = (parts.length >= 4 && parts[3].trim().length() > 0) ? Double.parseDouble(parts[3].trim()) : NO_CACHE;
					return new double[] { input, output, cacheRead };
				}
			}
		} catch (Throwable t) {
			// 파싱 실패
		}
		return null;
	}
}
