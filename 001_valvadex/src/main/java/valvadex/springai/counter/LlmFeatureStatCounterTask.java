package valvadex.springai.counter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.springai.WeaveConf;
import valvadex.util.HashUtil;

/**
 * LLM Feature Stat CounterTask
 *
 * feature별 호출 건수를 llm_feature_stat 카테고리로 전송한다.
 * 전송 데이터:
 *   - @id: model, provider, operation_type, feature 조합의 해시
 *   - category: llm_feature_stat
 *   - features: feature 이름 목록
 *   - features_count: feature별 건수 (ListValue)
 *   - call_count: 전체 호출 건수
 *   - model: 모델명
 *   - provider: LLM 제공자
 *   - operation_type: 작업 유형
 *   - url: LLM API URL
 *   - is-llm: 1
 *   - !rectype: 2
 */
public class LlmFeatureStatCounterTask implements ICounterTask {

    @Override
    public void process(CounterPack1 cpack) {
        if (!WeaveConf.llm_stat_enabled) return;

        LlmCounterAccumulator.LlmCounterBucket[] snapshots = LlmCounterAccumulator.drain();
        for (LlmCounterAccumulator.LlmCounterBucket snap : snapshots) {
            // Buckets with no calls since the last drain are skipped. A bucket with calls but no
            // features still sends empty lists.
            if (snap.callCount.get() == 0) continue;

            TagCountPack pack = new TagCountPack();
            pack.category = "llm_feature_stat";
            pack.time = cpack.time;
            pack.putTag("model", snap.model);
            pack.putTag("provider", snap.provider);
            pack.putTag("operation_type", snap.operationType);
            pack.putTag("url", snap.url);
            pack.putTag("is-llm", "1");
            // Written directly into tags as the number 2, not through putTag.
            pack.tags.put("!rectype", 2);
            pack.put("call_count", snap.callCount.get());

            // fields에 ListValue 직접 사용
            ListValue lv_id = pack.fields.newList("@id");
            ListValue lv_features = pack.fields.newList("features");
            ListValue lv_features_count = pack.fields.newList("features_count");

            // @id 계산용 prefix: model + provider + operation_type
            String modelKey = snap.model + ":" + snap.provider + ":" + snap.operationType;

            for (Map.Entry<String, AtomicLong> e : snap.featureCounts.entrySet()) {
                long cnt = e.getValue().get();
                if (cnt > 0) {
                    // @id: hash(model:provider:operation_type:feature)
                    lv_id.add(HashUtil.hash(modelKey + ":" + e.getKey()));
                    lv_features.add(e.getKey());
                    lv_features_count.add(cnt);
                }
            }

            DataPackSender.send(pack);
        }
    }
}
