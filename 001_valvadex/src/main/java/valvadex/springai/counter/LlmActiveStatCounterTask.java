package valvadex.springai.counter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.springai.LlmActiveStat;
import valvadex.springai.WeaveConf;

/**
 * LLM Active Stat CounterTask
 *
 * LlmActiveStat(AtomicInteger)에서 현재 진행 중인 호출 수를 읽어
 * llm_active_stat 카테고리로 직접 TagCountPack을 전송한다.
 *
 * 전송 필드:
 *   - count: 진행 중인 호출 수
 *   - is-llm: 1
 *   - provider: LLM 제공자
 *   - model: 모델명
 *   - operation_type: 작업 유형
 */
public class LlmActiveStatCounterTask implements ICounterTask {

    /**
     * Reads LlmActiveStat rather than draining the shared accumulator. Every key in the snapshot
     * is sent, including keys whose count is 0.
     */
    @Override
    public void process(CounterPack1 cpack) {
        if (!WeaveConf.llm_stat_enabled) return;

        Map<String, AtomicInteger> snap = LlmActiveStat.snapshot();
        for (Map.Entry<String, AtomicInteger> e : snap.entrySet()) {
            int count = e.getValue().get();

            // key 형식: "provider|model|operation_type"
            String key = e.getKey();
            // Keys with fewer than three parts are skipped. Because split drops trailing empty
            // strings, "p|m|" has only two parts and is skipped too.
            String[] parts = key.split("\\|");
            if (parts.length < 3) continue;
            String provider = parts[0];
            String model = parts[1];
            String operationType = parts[2];

            TagCountPack pack = new TagCountPack();
            pack.category = "llm_active_stat";
            pack.time = cpack.time;
            pack.putTag("provider", provider);
            pack.putTag("model", model);
            pack.putTag("operation_type", operationType);
            // The key carries no URL, so an empty tag is sent.
            pack.putTag("url", "");
            pack.putTag("is-llm", "1");
            pack.put("count", count);
            DataPackSender.send(pack);
        }
    }
}
