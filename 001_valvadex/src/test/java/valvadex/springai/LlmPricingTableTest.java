/*
 * Checks how a pack's token counts are priced: custom prices from the config, exact model names,
 * name prefixes and cache prices. The costs are printed to four places as input, cached, output
 * and total.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LlmPricingTableTest extends Host {

    private static final long M = 1_000_000;

    private static String cost(String model, long input, long cached, long output) {
        LlmCallLogPack pack = new LlmCallLogPack();
        pack.model = model;
        pack.inputTokens = input;
        pack.cachedTokens = cached;
        pack.outputTokens = output;
        LlmPricingTable.calculateCost(pack);
        return String.format("%.4f %.4f %.4f %.4f", pack.inputCost, pack.cachedCost, pack.outputCost, pack.cost);
    }

    @Test
    void customPricesComeFirstAndAnEntryThatFailsToParseFallsBackToTheBuiltInOnes() {
        try {
            settings(INITIAL + "\nllm_model_pricing=gpt-4o|1|2|0.5");
            // Half the million input tokens cost 1 and half cost the cache price 0.5, so the input
            // cost is 0.75, with 0.25 of it cached. The custom gpt-4o prefix wins over the
            // built-in prices, and the total is 0.75 plus 2.
            assertEquals("0.7500 0.2500 2.0000 2.7500", cost("gpt-4o-mini", M, M / 2, M));
            settings(INITIAL + "\nllm_model_pricing=gpt-4o|x|2");
            assertEquals("0.1500 0.0000 0.6000 0.7500", cost("gpt-4o-mini", M, 0, M));
        } finally {
            settings(INITIAL);
        }
    }

    @Test
    void exactNamesBeforePrefixesCachedTokensAtTheCachePriceAndUnknownModelsUnpriced() {
        // The exact entry has no cache price, so its cached tokens are billed as input.
        assertEquals("2.5000 0.0000 0.0000 2.5000", cost("gpt-4o-audio-preview", M, M / 2, 0));
        // A dated name takes the gpt-4o prefix prices, with its cache price.
        assertEquals("1.8750 0.6250 10.0000 11.8750", cost("gpt-4o-2024-08-06", M, M / 2, M));
        assertEquals("0.0000 0.0000 0.0000 0.0000", cost("llama-3", M, 0, M));
    }
}
