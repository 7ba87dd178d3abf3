/*
 * Reports error counts per bucket under category llm_error_stat, and only buckets that had at
 * least one detailed error in the interval. It does nothing when llm_stat_enabled is off. The
 * snapshots come from LlmCounterAccumulator.drain(), shared with the other LLM counter tasks in
 * the same cycle.
 */
package valvadex.springai.counter;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.springai.WeaveConf;

/**
 * LLM Error Stat Counter Task
 * LlmCounterAccumulator에서 에러 발생 버킷만 읽어 llm_error_stat 카테고리로 전송한다.
 * 에러가 없는 버킷은 전송하지 않는다.
 */
public class LlmErrorStatCounterTask implements ICounterTask {

    @Override
    public void process(CounterPack1 cpack) {
        if (!WeaveConf.llm_stat_enabled) return;

        LlmCounterAccumulator.LlmCounterBucket[] snapshots = LlmCounterAccumulator.drain();
        for (LlmCounterAccumulator.LlmCounterBucket snap : snapshots) {
            // 에러가 없는 버킷은 전송하지 않음
            if (snap.apiErrorCount.get() + snap.programErrorCount.get() == 0) continue;

            TagCountPack pack = new TagCountPack();
            pack.category = "llm_error_stat";
            pack.time = cpack.time;
            pack.putTag("provider", snap.provider);
            pack.putTag("model", snap.model);
            pack.putTag("operation_type", snap.operationType);
            pack.putTag("url", snap.url);
            pack.putTag("is-llm", "1");
            // These counters include only failures that had a non-empty error message, so
            // error_count can be below the bucket's errorCount. For example, two failures, one
            // without a message, give error_count 1.
            pack.put("api_error_count", snap.apiErrorCount.get());
            pack.put("program_error_count", snap.programErrorCount.get());
            pack.put("error_count", snap.apiErrorCount.get() + snap.programErrorCount.get());
            // Within one interval this equals api_error_count, because each api_error sets it to
            // the running count.
            pack.put("last_api_error_count", snap.lastApiErrorCount.get());
            DataPackSender.send(pack);
        }
    }
}
