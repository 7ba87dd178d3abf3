/*
 * Checks that WeaveConf reads its settings when it loads and again when they change, and that
 * llm_enabled=false lets an OpenAI call and stream pass through unrecorded. Each test starts a
 * transaction on its thread and takes size() as a mark for the output searches that follow. It
 * then swaps the settings through the host. A finally block puts INITIAL back, so a failed
 * assertion cannot leave changed settings for later tests.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static valvadex.springai.SpringAiExample.OPENAI_MODEL;
import static valvadex.springai.SpringAiExample.answer;
import static valvadex.springai.SpringAiExample.words;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class WeaveConfTest extends Host {

    @Test
    void readsTheConfigAtLoadRegistersTheTasksAndReadsItAgainWhenItChanges() throws Exception {
        // This is the value read at load, before this test changes any setting.
        assertEquals(4096, WeaveConf.llm_max_content_bytes);
        // The search starts at 0, not at a mark, because the registration line is printed when
        // WeaveConf loads, before this test runs.
        assertFalse(find(0, "[WeaveConf] CounterTask x6 registered").isEmpty());
        TraceContextManager.start();
        int from = size();
        try {
            // llm_enabled is left out here, and the assertion below still expects it to be true.
            settings("llm_log_enabled=false\nllm_stat_enabled=false\ndebug_llm_enabled=true\n"
                    + "llm_max_content_bytes=100\nllm_model_pricing=gpt|1|2");
            assertEquals("true false false true 100 gpt|1|2", WeaveConf.llm_enabled + " " + WeaveConf.llm_log_enabled + " "
                    + WeaveConf.llm_stat_enabled + " " + WeaveConf.debug_llm_enabled + " "
                    + WeaveConf.llm_max_content_bytes + " " + WeaveConf.llm_model_pricing);

            openAiCall(new Prompt("hi"), () -> answer("hi", OPENAI_MODEL, "hello"));
            await(from, "[LLM] [OpenAI] call() start model=openai-model");
            // With llm_log_enabled=false the call is still traced, but the sender skips the log
            // pack.
            await(from, "[LLM] [Sender] llm_log_enabled=false, skip LogSinkPack");
        } finally {
            settings(INITIAL);
        }
        TraceContextManager.end();
    }

    @Test
    void llmDisabledLetsTheCallAndStreamPassUnrecorded() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        int from = size();
        // The answer is built before the settings change, so the call can be checked to return
        // this very object.
        ChatResponse answer = answer("hi", OPENAI_MODEL, "hello");
        try {
            settings(INITIAL + "\nllm_enabled=false");
            // assertSame proves that a disabled call hands back the original body's result
            // unchanged.
            assertSame(answer, openAiCall(new Prompt("hi"), () -> answer));
            // The disabled stream still delivers every element its source gives, 5 for "hi there".
            assertEquals(5, openAiStream("hi there", words("hi there")).collectList().block().size());
        } finally {
            settings(INITIAL);
        }
        // Once the settings are restored, this call's "recorded" content marks the one step that
        // should be logged.
        openAiCall(new Prompt("recorded"), () -> answer);

        await(from, tx(ctx), "index=0, llm_log_type=input_message", "content=recorded");
        // Exactly one step status since the mark proves that neither of the two disabled calls
        // recorded a step.
        assertEquals(1, find(from, tx(ctx), "llm_step_status").size());
        TraceContextManager.end();
    }
}
