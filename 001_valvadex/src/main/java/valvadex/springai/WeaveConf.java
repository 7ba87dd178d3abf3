/*
 * Holds the switches for LLM call instrumentation in static fields, which other code reads
 * directly. On class load it fills them from the agent Configure, then registers six counter tasks
 * with CountCollector, then adds a ConfObserver callback that re-reads the settings. Each stage
 * catches Throwable and only logs, so a failed registration never stops the class from loading.
 * Counter tasks test llm_stat_enabled on every cycle, so a reload takes effect on their next run.
 */
package valvadex.springai;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CountCollector;
import valvadex.lang.conf.ConfObserver;
import valvadex.springai.counter.LlmActiveStatCounterTask;
import valvadex.springai.counter.LlmApiStatusCounterTask;
import valvadex.springai.counter.LlmErrorStatCounterTask;
import valvadex.springai.counter.LlmFeatureStatCounterTask;
import valvadex.springai.counter.LlmPerfStatCounterTask;
import valvadex.springai.counter.LlmTokenUsageCounterTask;

public class WeaveConf {

    /**
     * These initial values match the fallbacks in config(), so a key absent from Configure leaves
     * the field at the value shown here.
     */
    public static boolean llm_enabled = true;
    public static boolean llm_log_enabled = true;
    public static boolean llm_stat_enabled = true;
    public static boolean debug_llm_enabled = false;
    public static int llm_max_content_bytes = 20000;
    // 모델별 가격 설정
    public static String llm_model_pricing = "";

    static {
        config();
        Logger.println("LLM", "[WeaveConf] spring-ai-1.0 class loaded llm_enabled=" + llm_enabled + " llm_log_enabled=" + llm_log_enabled + " llm_stat_enabled=" + llm_stat_enabled + " debug_llm_enabled=" + debug_llm_enabled);

        // CounterTask 등록
        try {
            CountCollector cc = CountCollector.getInstance();
            // When no collector exists yet, this block registers no task and only logs a message.
            if (cc == null) {
                Logger.println("LLM", "[WeaveConf] CountCollector not ready, tasks will register later");
            } else {
                // The Perf, Error, Feature and ApiStatus tasks all call
                // LlmCounterAccumulator.drain(), which resets the counters on its first call and
                // returns the cached result for three seconds, so all of them report the same
                // interval.
                cc.registerTask(new LlmTokenUsageCounterTask());
                cc.registerTask(new LlmPerfStatCounterTask());
                cc.registerTask(new LlmErrorStatCounterTask());
                cc.registerTask(new LlmFeatureStatCounterTask());
                cc.registerTask(new LlmActiveStatCounterTask());
                cc.registerTask(new LlmApiStatusCounterTask());

                Logger.println("LLM", "[WeaveConf] CounterTask x6 registered");
            }
        } catch (Throwable t) {
            Logger.println("LLM", "[WeaveConf] CounterTask registration failed: " + t);
        }

        // ConfObserver 등록
        try {
            // The callback runs config() and logs the new values, so a settings change replaces
            // the static fields in place.
            ConfObserver.add("WeaveConf.springai", new Runnable() {
                @Override
                public void run() {
                    config();
                    Logger.println("LLM", "[WeaveConf] config reloaded llm_enabled=" + llm_enabled + " llm_log_enabled=" + llm_log_enabled + " llm_stat_enabled=" + llm_stat_enabled + " debug_llm_enabled=" + debug_llm_enabled + " llm_max_content_bytes=" + llm_max_content_bytes);
                }
            });
        } catch (Throwable t) {
            Logger.println("LLM", "[WeaveConf] ConfObserver registration failed: " + t);
        }
    }

    /**
     * Assignments run in order inside one try, so an exception partway leaves the earlier fields
     * updated and the later ones at their previous values, and the empty catch discards the error.
     */
    static void config() {
        try {
            Configure conf = Configure.getInstance();
            llm_enabled = conf.getBoolean("llm_enabled", true);
            llm_log_enabled = conf.getBoolean("llm_log_enabled", true);
            llm_stat_enabled = conf.getBoolean("llm_stat_enabled", true);
            debug_llm_enabled = conf.getBoolean("debug_llm_enabled", false);
            llm_max_content_bytes = conf.getInt("llm_max_content_bytes", 20000);
            llm_model_pricing = conf.getValue("llm_model_pricing", "");
        } catch (Throwable t) {
        }
    }

}
