/*
 * Checks that the woven Anthropic chat model marks the trace context as an LLM call only while a
 * call or a stream runs, logs both in one transaction, and counts them under the Anthropic
 * messages URL. The call and the stream each run the body handed to woven as Spring AI's answer.
 * In the stream, the word Flux asserts the mark on every element it emits.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.springai.SpringAiExample.ANTHROPIC_MODEL;
import static valvadex.springai.SpringAiExample.answer;
import static valvadex.springai.SpringAiExample.chunks;
import static valvadex.springai.SpringAiExample.woven;
import static valvadex.springai.SpringAiExample.words;

import org.junit.jupiter.api.Test;
import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.chat.prompt.Prompt;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.springai.counter.LlmCounterAccumulator;

class AnthropicChatModelTest extends Host {

    @Test
    void callAndStreamAreMarkedWhileTheyRunAndCountedOnTheFixedUrl() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        AnthropicChatModel model = new AnthropicChatModel();
        int from = size();

        woven(() -> {
            assertTrue(ctx.is_llm_call);
            return answer("hi", ANTHROPIC_MODEL, "hello");
        }, () -> model.call(new Prompt("hi")));
        assertFalse(ctx.is_llm_call);
        // blockLast subscribes, so the words are emitted and checked while the stream is still
        // marked.
        woven(() -> chunks("hi", ANTHROPIC_MODEL, words("hi").doOnNext(w -> assertTrue(ctx.is_llm_call))),
                () -> model.stream(new Prompt("hi"))).blockLast();
        assertFalse(ctx.is_llm_call);

        await(from, tx(ctx), "index=0, llm_log_type=llm_step_status, provider=anthropic", "model=" + ANTHROPIC_MODEL, "success=true");
        // The stream's words "You ", "said: " and "hi" are joined into one output log at index 1.
        await(from, tx(ctx), "index=1, llm_log_type=output_message, provider=anthropic", "content=You said: hi");
        assertEquals("api.anthropic.com/v1/messages", LlmCounterAccumulator.buckets.get(ANTHROPIC_MODEL + ":anthropic:chat").url);
        assertEquals("api.anthropic.com/v1/messages", LlmCounterAccumulator.buckets.get("anthropic-model:anthropic:chat").url);
        TraceContextManager.end();
    }
}
