/*
 * Reports latency, TTFT and TPOT per bucket under category llm_perf_stat, sending sums, counts and
 * the raw values of the interval as lists. It does nothing when llm_stat_enabled is off. The
 * snapshots come from LlmCounterAccumulator.drain(), shared with the other LLM counter tasks in
 * the same cycle. Buckets with no calls in the interval are skipped.
 */
package valvadex.springai.counter;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.springai.WeaveConf;

/**
 * LLM Performance Stat CounterTask
 * LlmCounterAccumulator에서 스냅샷을 읽어 llm_perf_stat 카테고리로 전송한다.
 */
public class LlmPerfStatCounterTask implements ICounterTask {

    @Override
    public void process(CounterPack1 cpack) {
        if (!WeaveConf.llm_stat_enabled) return;

        LlmCounterAccumulator.LlmCounterBucket[] snapshots = LlmCounterAccumulator.drain();
        for (LlmCounterAccumulator.LlmCounterBucket snap : snapshots) {
            if (snap.callCount.get() == 0) continue;

            TagCountPack pack = new TagCountPack();
            pack.category = "llm_perf_stat";
            pack.time = cpack.time;
            pack.putTag("provider", snap.provider);
            pack.putTag("model", snap.model);
            pack.putTag("operation_type", snap.operationType);
            pack.putTag("url", snap.url);
            pack.putTag("is-llm", "1");

            pack.put("call_count", snap.callCount.get());

            // 전체 레이턴시 sketch
            pack.put("latency_sum", snap.latencySum.get());
            ListValue lat_sketch = new ListValue();
            // add() records one latency per call, so this list's length equals call_count.
            for (Long v : snap.latencyValues) lat_sketch.add(v.longValue());
            pack.put("latency_sketch", lat_sketch);

            // TPOT sketch
            pack.put("tpot_sum", snap.tpotSum.get());
            // tpot_count can be below ttft_count, and ttft_count below call_count. A TPOT value
            // exists only when the call had a positive ttft, more than zero output tokens, and a
            // latency greater than its ttft.
            pack.put("tpot_count", snap.tpotCount.get());
            ListValue tpot_sketch = new ListValue();
            for (Long v : snap.tpotValues) tpot_sketch.add(v.longValue());
            pack.put("tpot_sketch", tpot_sketch);

            // TTFT sketch
            pack.put("ttft_sum", snap.ttftSum.get());
            pack.put("ttft_count", snap.ttftCount.get());
            // The sketch lists hold raw values and are sent unsorted, and their percentiles are
            // left to whatever reads the pack.
            ListValue ttft_sketch = new ListValue();
            for (Long v : snap.ttftValues) ttft_sketch.add(v.longValue());
            pack.put("ttft_sketch", ttft_sketch);

            DataPackSender.send(pack);
        }
    }
}
