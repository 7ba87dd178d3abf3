/*
 * Reports failed LLM calls by HTTP status class under category llm_api_status, and only buckets
 * that had at least one 4xx or 5xx failure. It does nothing when llm_stat_enabled is off. The data
 * comes from LlmCounterAccumulator.drain(), shared with the other LLM counter tasks in the same
 * cycle.
 */
package valvadex.springai.counter;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.springai.WeaveConf;

/**
 * LLM API Status Counter Task
 * LlmCounterAccumulator에서 에러 발생 버킷만 읽어 llm_api_status 카테고리로 전송한다.
 * 에러가 없는 버킷은 전송하지 않는다.
 */
public class LlmApiStatusCounterTask implements ICounterTask {

    @Override
    public void process(CounterPack1 cpack) {
        if (!WeaveConf.llm_stat_enabled) return;

        LlmCounterAccumulator.LlmCounterBucket[] snapshots = LlmCounterAccumulator.drain();
        for (LlmCounterAccumulator.LlmCounterBucket snap : snapshots) {
            // 에러가 없는 버킷은 전송하지 않음
            if (snap.status4xx.get() + snap.status5xx.get() == 0) continue;

            TagCountPack pack = new TagCountPack();
            pack.category = "llm_api_status";
            pack.time = cpack.time;
            pack.putTag("provider", snap.provider);
            pack.putTag("model", snap.model);
            pack.putTag("operation_type", snap.operationType);
            pack.putTag("url", snap.url);
            pack.putTag("is-llm", "1");
            // A failure counts as 4xx only when resolveHttpStatus returns 400, and every other
            // failure counts as 5xx. The 2xx count is not sent.
            pack.put("4xx_total_count", snap.status4xx.get());
            pack.put("5xx_total_count", snap.status5xx.get());
            DataPackSender.send(pack);
        }
    }
}
