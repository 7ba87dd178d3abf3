/*
 * Tests how the woven AnthropicChatModel works with the woven AnthropicApi inside it. The API
 * leaves its URL and step id for the model's step to take, and llm_api_url is null again after
 * each call. A second test makes a stream's original body throw before any Flux exists. It checks
 * that this is logged as a failed stream step and that the active count stays as it was.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static valvadex.springai.SpringAiExample.ANTHROPIC_MODEL;
import static valvadex.springai.SpringAiExample.answer;
import static valvadex.springai.SpringAiExample.chunks;
import static valvadex.springai.SpringAiExample.reply;
import static valvadex.springai.SpringAiExample.woven;
import static valvadex.springai.SpringAiExample.words;

import org.junit.jupiter.api.Test;
import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.anthropic.api.AnthropicApi;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.http.ResponseEntity;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.springai.counter.LlmCounterAccumulator;

class AnthropicChatModelTest extends Host {

    @Test
    void callAndStreamTakeTheUrlAndStepIdThatTheWovenApiLeft() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        AnthropicApi api = new AnthropicApi();
        AnthropicChatModel model = new AnthropicChatModel();
        int from = size();

        // The inner woven call runs the API. The outer one runs model.call, whose original body
        // makes that API call, so the API step nests inside the model step.
        woven(() -> answer("hi", ANTHROPIC_MODEL, (String) woven(() -> ResponseEntity.ok(reply("hi")),
                () -> api.chatCompletionEntity(null, null)).getBody()), () -> model.call(new Prompt("hi")));
        assertNull(ctx.llm_api_url);
        // This is the tag of the first logged step, the call, taken before the stream adds more.
        String tag = logTag(ctx, 0);
        woven(() -> chunks("hi", ANTHROPIC_MODEL, woven(() -> words("hi"), () -> api.chatCompletionStream(null, null))),
                () -> model.stream(new Prompt("hi"))).blockLast();
        assertNull(ctx.llm_api_url);

        await(from, tag + "llm_step_status, provider=anthropic", "model=" + ANTHROPIC_MODEL, "stream=false, success=true");
        await(from, logTag(ctx, 1) + "output_message", "content=You said: hi");
        String url = "api.anthropic.com/v1/messages";
        // The counter bucket keyed by model, provider and chat carries the URL that the API call
        // left.
        assertEquals(url, LlmCounterAccumulator.buckets.get(ANTHROPIC_MODEL + ":anthropic:chat").url);
        assertEquals(url, LlmCounterAccumulator.buckets.get("anthropic-model:anthropic:chat").url);
        TraceContextManager.end();
    }

    @Test
    void aStreamThatFailsBeforeItExistsIsLoggedAndNoLongerActive() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        int from = size();
        // The active count before the failure, kept to compare with afterwards.
        int active = LlmActiveStat.getCount("anthropic-model", "anthropic", "chat");

        // The original body throws, so the stream fails before any Flux is returned.
        assertThrows(IllegalStateException.class, () -> woven(() -> {
            throw new IllegalStateException("no client");
        }, () -> new AnthropicChatModel().stream(new Prompt("hi"))));

        // An unchanged count means the failure did not leave the stream counted as active.
        assertEquals(active, LlmActiveStat.getCount("anthropic-model", "anthropic", "chat"));
        await(from, tx(ctx), "llm_step_status", "stream=true, success=false", "error=no client, error_type=program_error");
        TraceContextManager.end();
    }
}
