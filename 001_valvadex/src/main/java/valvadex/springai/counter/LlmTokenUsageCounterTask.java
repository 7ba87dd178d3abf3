/*
 * On each counter cycle, clears tracked LLM transactions, then, when LLM stats are enabled, drains
 * the accumulated buckets and turns each one that saw calls into a tagged count pack for
 * DataPackSender. Each pack holds summary fields plus parallel lists with one row per token type.
 */
package valvadex.springai.counter;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.springai.LlmTxTracker;
import valvadex.springai.WeaveConf;
import valvadex.util.HashUtil;

public class LlmTokenUsageCounterTask implements ICounterTask {

  public void process(CounterPack1 pack) {
    // Cleanup runs before the enabled check, so it still happens when LLM stats are off.
    LlmTxTracker.cleanup();

    if (!WeaveConf.llm_stat_enabled) {
      return;
    }

    for (LlmCounterAccumulator.LlmCounterBucket b : LlmCounterAccumulator.drain()) {
      // A bucket with no recorded calls produces no pack.
      if (b.callCount.get() == 0) {
        continue;
      }

      TagCountPack p = new TagCountPack();
      p.category = "llm_token_usage";
      p.time = pack.time;

      p.putTag("model", b.model);
      p.putTag("provider", b.provider);
      p.putTag("operation_type", b.operationType);
      p.putTag("url", b.url);
      p.putTag("is-llm", "1");
      p.tags.put("!rectype", 2);

      long inputTokens = b.inputTokens.get();
      long outputTokens = b.outputTokens.get();
      // Only input and output tokens count here: 100 input and 20 output give 120, whatever the
      // cached or reasoning counts are.
      long totalTokens = inputTokens + outputTokens;
      double totalCost = b.inputCostSum + b.outputCostSum;

      p.put("call_count", b.callCount.get());
      p.put("total_tokens", totalTokens);
      p.put("total_cost", totalCost);
      p.put("error_count", b.errorCount.get());
      p.put("stream_count", b.streamCount.get());

      // The four lists are parallel, so index i in each describes the same token type.
      ListValue tokenIds = p.fields.newList("@id");
      ListValue tokenTypeList = p.fields.newList("tokens");
      ListValue tokenCountList = p.fields.newList("tokens_count");
      ListValue tokenCostList = p.fields.newList("tokens_cost");

      // Joined with a token type, e.g. "m:p:chat:input_tokens", then hashed into the row id.
      String baseKey = b.model + ":" + b.provider + ":" + b.operationType;
      addTokenRow(tokenIds, tokenTypeList, tokenCountList, tokenCostList, baseKey, "input_tokens", b.inputTokens.get(), b.inputCostSum);
      addTokenRow(tokenIds, tokenTypeList, tokenCountList, tokenCostList, baseKey, "output_tokens", b.outputTokens.get(), b.outputCostSum);
      addTokenRow(tokenIds, tokenTypeList, tokenCountList, tokenCostList, baseKey, "cached_tokens", b.cachedTokens.get(), b.cachedCostSum);
      // Reasoning and extra rows always carry a cost of 0.
      addTokenRow(tokenIds, tokenTypeList, tokenCountList, tokenCostList, baseKey, "reasoning_tokens", b.reasoningTokens.get(), 0D);
      addTokenRow(tokenIds, tokenTypeList, tokenCountList, tokenCostList, baseKey, "extra_tokens", b.extraTokens.get(), 0D);

      DataPackSender.send(p);
    }
  }

  // Appends one row per token type; types with no tokens are skipped.
  private static void addTokenRow(ListValue ids, ListValue tokenTypeList, ListValue tokenCountList, ListValue tokenCostList,
                                  String baseKey, String tokenType, long tokenCount, double tokenCost) {
    // Returning before any add keeps all four lists the same length.
    if (tokenCount <= 0) {
      return;
    }
    ids.add(HashUtil.hash(baseKey + ":" + tokenType));
    tokenTypeList.add(tokenType);
    tokenCountList.add(tokenCount);
    tokenCostList.add(tokenCost);
  }
}
